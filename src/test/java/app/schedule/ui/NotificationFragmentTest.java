/*
 * Exercises the INBOX tab. signIn resets the static fragment instances, creates the manifest's
 * providers, and stores a host in the server and in the local user table. openInbox launches the
 * app, rebuilds MainActivity from the launcher's intent with a controller kept for pause and
 * resume, and selects INBOX. Cards arrive two ways: store writes rows straight into the
 * notifications table, while the server's cards come by sync or by a push delivered to
 * MessageService. Assertions read the shown rows through titles and row, and the database through
 * column and columnByTitle.
 */
package app.schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.AppDatabase;
import app.core.ui.AppUtils;
import standin.server.StandInServer;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.services.MessageService;

/** The INBOX tab of MainActivity against the stand-in server: list, sync, welcome card, answers and images. */
@RunWith(RobolectricTestRunner.class)
public class NotificationFragmentTest {
    private static final String HOST = "9876543210";
    /**
     * One hour in milliseconds, the unit of the stored times, which come from currentTimeMillis.
     */
    private static final long HOUR = 3600 * 1000L;

    private AppDriver driver;
    private MainActivity main;
    /**
     * Kept so a test can pause and resume the same MainActivity, which makes it sync again.
     */
    private ActivityController<MainActivity> mainController;

    /** A fresh process with a signed-up host stored; the launcher routes to MainActivity. */
    private void signIn() throws Exception {
        driver = new AppDriver();
        // These static instances outlive a test. openInbox waits for NotificationFragment.instance
        // to be non-null, so one left from an earlier test would pass that wait before the new
        // fragment exists.
        NotificationFragment.instance = null;
        VisitorFragment.instance = null;
        ScheduleFragment.instance = null;
        HomeFragment.instance = null;
        CommunityFragment.instance = null;
        // Android creates the manifest's providers when the process starts (Picasso takes its context from its
        // own); Robolectric only when a resolver first asks
        android.content.pm.PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), android.content.pm.PackageManager.GET_PROVIDERS);
        for (android.content.pm.ProviderInfo provider : info.providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class))
                    .create(provider);
        }
        driver.server.addHost(HOST, "Asha Rao", "Acme", "1234");
        // Only the name, mobile, company, pin and time are filled; the remaining columns are empty
        // strings.
        db().insertUser("Asha Rao", "", HOST, "Acme", "", "", "1234", String.valueOf(System.currentTimeMillis()),
                "", "", "", "", "", "", "");
    }

    /** The launcher routes the stored host to MainActivity (kept to pause and resume it), then INBOX is tapped. */
    private NotificationFragment openInbox() throws Exception {
        Activity start = driver.launch();
        Intent[] next = new Intent[1];
        // Polls the launcher's started intents until one names a component, skipping any that do
        // not.
        assertTrue(driver.waitFor(() -> (next[0] = shadowOf(start).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // setup runs create, start and resume, so the activity is fully shown before the tab is
        // tapped.
        mainController = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        main = mainController.get();
        // Pointing the driver at this activity lets its helpers, such as the text lookup the
        // snackbar check uses, read its views.
        driver.current = main;
        selectInbox();
        // Loading is over once the fragment exists and its progress bar is no longer visible.
        assertTrue(driver.waitFor(() -> NotificationFragment.instance != null
                && NotificationFragment.instance.progressBar.getVisibility() != View.VISIBLE, 10000));
        return NotificationFragment.instance;
    }

    /** Taps the INBOX tab (WALL first when it is already selected, which drops the INBOX page). */
    private void selectInbox() {
        ViewGroup strip = (ViewGroup) main.tabLayout.getChildAt(0);
        // A tap on an already selected tab only reselects it, so the detour through WALL is what
        // makes INBOX build its page again from the table.
        if (main.tabLayout.getSelectedTabPosition() == 3) {
            strip.getChildAt(0).performClick();
            driver.idle();
        }
        strip.getChildAt(3).performClick();
        driver.idle();
    }

    private static AppDatabase db() {
        return AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication());
    }

    private static void store(String nId, String title, String message, boolean expires, long at, String isAction,
                              String btnNames, String status) throws Exception {
        // The extras travel as one JSON string: image names, the isAction flag, comma-separated
        // button names, and the expiry flag, which is also passed on its own as the fourth
        // argument.
        JSONObject img = new JSONObject().put("bigImg", "").put("smallImg", "").put("isAction", isAction)
                .put("btn_names", btnNames).put("isExpire", String.valueOf(expires));
        // at is the card's time in milliseconds as text; status is stored as given, and empty
        // means unanswered.
        db().insertNotification(title, message, "Admin", String.valueOf(expires), img.toString(), nId,
                String.valueOf(at), status);
    }

    /** The shown row whose title is the given one, or null. */
    private static View row(NotificationFragment f, String title) {
        // Only rows attached to the RecyclerView are searched, so a card scrolled out of view
        // reads as missing.
        RecyclerView list = f.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.msgTitle)).getText().toString().equals(title)) {
                return row;
            }
        }
        return null;
    }

    private static List<String> titles(NotificationFragment f) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < f.recyclerView.getChildCount(); i++) {
            titles.add(((TextView) f.recyclerView.getChildAt(i).findViewById(R.id.msgTitle)).getText().toString());
        }
        return titles;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String column(String nId, String name) {
        // The database is opened with AppUtils' device key. null comes back when no row has that
        // nId, as for a purged card.
        try (Cursor c = db().getReadableDatabase(AppUtils.getInstance().getDeviceKey())
                .rawQuery("select " + name + " from notifications where nId=?", new String[]{nId})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private boolean snackbar(String text) {
        return AppDriver.texts(main).contains(text);
    }

    /** Firebase delivers one of the server's pushes: an intent started on the app's messaging service. */
    private static void deliver(Map<String, String> push) {
        // The intent is built as Firebase would send it, with every push field as a string extra.
        // startCommand runs the service's handling at once on this thread.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        intent.setClassName(RuntimeEnvironment.getApplication(), MessageService.class.getName());
        for (Map.Entry<String, String> e : push.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void storedCardsAreListedAndExpiredOnesPurged() throws Exception {
        signIn();
        long now = System.currentTimeMillis();
        String longText = new String(new char[450]).replace('\0', 'x');
        // Four cards: one that expires, an hour old, with two buttons; one that expires, 25 hours
        // old; one plain card three days old; and one with a single button, 30 seconds old.
        store("n1", "Water supply", longText, true, now - HOUR, "true", "Go,Stay", "");
        store("n2", "Old offer", "Gone by now", true, now - 25 * HOUR, "true", "", "");
        store("n3", "Newsletter", "Monthly news", false, now - 72 * HOUR, "false", "", "");
        store("n4", "Survey", "One question", false, now - 30 * 1000, "true", "Done", "");

        NotificationFragment f = openInbox();
        // Three cards, because the one past its expiry is gone both from the screen and from the
        // table.
        assertTrue(driver.waitFor(() -> titles(f).size() == 3, 10000));
        // Ordered by how recently they were stored, not by their times: Newsletter, stored after
        // Water supply, sits above it although it is 71 hours older.
        assertEquals(List.of("Survey", "Newsletter", "Water supply"), titles(f));
        assertNull(column("n2", "nId"));

        View water = row(f, "Water supply");
        // The 450-character message is cut to its first 400 characters plus a hint, and tapping
        // the message shows all 450.
        assertEquals(longText.substring(0, 400) + "... tap to see more", text(water, R.id.message));
        assertEquals("expire in 24h", text(water, R.id.extratext));
        // "Go,Stay" is split on the comma: the first name labels accept and the second labels
        // reject.
        assertEquals("Go", text(water, R.id.acceptbtn));
        assertEquals("Stay", text(water, R.id.rejectbtn));
        water.findViewById(R.id.message).performClick();
        assertEquals(longText, text(water, R.id.message));

        View news = row(f, "Newsletter");
        // A card that never expires shows its time as day-month-year and 24-hour time instead of
        // an expiry note.
        assertEquals(android.text.format.DateFormat.format("dd-MM-yyyy HH:mm", now - 72 * HOUR).toString(),
                text(news, R.id.msgTime));
        assertEquals(View.GONE, news.findViewById(R.id.extratext).getVisibility());
        // isAction false hides both answer buttons.
        assertEquals(View.GONE, news.findViewById(R.id.acceptbtn).getVisibility());
        assertEquals(View.GONE, news.findViewById(R.id.rejectbtn).getVisibility());

        View survey = row(f, "Survey");
        // With a single button name, accept is hidden and the name goes on reject.
        assertEquals(View.GONE, survey.findViewById(R.id.acceptbtn).getVisibility());
        assertEquals("Done", text(survey, R.id.rejectbtn));
    }

    @Test
    public void searchFiltersAndRefreshReloadsTheTable() throws Exception {
        signIn();
        long now = System.currentTimeMillis();
        store("n1", "Power cut", "No power from 2 to 4", false, now - 2 * HOUR, "false", "", "");
        store("n2", "Lift service", "Lift B stops at noon", false, now - HOUR, "false", "", "accept");
        NotificationFragment f = openInbox();
        assertTrue(driver.waitFor(() -> titles(f).size() == 2, 10000));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.msearch).getActionView();
        // Matching ignores case: POWER finds Power cut.
        search.setQuery("POWER", false);
        // Not asserted here; the exact list is checked on the next line.
        driver.waitFor(() -> titles(f).size() == 1, 10000);
        assertEquals(List.of("Power cut"), titles(f));
        search.setQuery("accept", false);   // the status matches too
        driver.waitFor(() -> titles(f).contains("Lift service"), 10000);
        assertEquals(List.of("Lift service"), titles(f));
        search.setQuery("nothing like it", false);   // no match keeps what is shown
        driver.idle();
        assertEquals(List.of("Lift service"), titles(f));
        search.setQuery("", false);   // a cleared box shows every card again
        driver.waitFor(() -> titles(f).size() == 2, 10000);
        assertEquals(List.of("Lift service", "Power cut"), titles(f));

        // Stored after the tab opened, so only the refresh below can show it; it lands on top as
        // the most recently stored.
        store("n3", "Parking", "Visitors park at gate 2", false, now, "false", "", "");
        // performIdentifierAction returns true only when the menu found and performed the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.itemRefresh, 0));
        assertTrue(driver.waitFor(() -> titles(f).size() == 3, 10000));
        assertEquals(List.of("Parking", "Lift service", "Power cut"), titles(f));
    }

    @Test
    public void syncStoresNewCardsOnceAndTheTabShowsThem() throws Exception {
        signIn();
        store("n0", "Earlier", "Already here", false, System.currentTimeMillis() - HOUR, "false", "", "");
        driver.server.addNotification(HOST, "Power cut", "No power from 2 to 4", "Estate office", true, "");
        driver.server.addHost("1112223334", "Ravi", "Elsewhere", "1111");
        driver.server.addNotification("1112223334", "Not mine", "For another host", "Admin", false, "");
        NotificationFragment f = openInbox();
        assertTrue(driver.server.requestsTo("sync_notification.php").get(0).contains("l=15"));
        // Only this host's card is synced: two rows means the earlier stored card plus Power cut,
        // and not the other host's card.
        assertTrue(driver.waitFor(() -> db().countRows("notifications") == 2, 10000));
        assertEquals("Estate office", columnByTitle("Power cut", "sender"));
        // The expiring flag given to the server comes back in the type column as "true".
        assertEquals("true", columnByTitle("Power cut", "type"));
        // The rows arrived after the list loaded, so INBOX is rebuilt to read them.
        selectInbox();
        assertTrue(driver.waitFor(() -> titles(f).size() == 2, 10000));
        assertEquals(List.of("Power cut", "Earlier"), titles(f));
        // The synced card expires, so it shows the same expiry note as a stored one.
        assertEquals("expire in 24h", text(row(f, "Power cut"), R.id.extratext));

        // back to the app later: the resume syncs again, a new card is stored, the stored one stays once
        driver.server.addNotification(HOST, "Gate closed", "Use gate 2", "Security", false, "");
        // Pausing and resuming runs another sync. Three rows shows the new card was added and
        // Power cut was not stored twice.
        mainController.pause().resume();
        assertTrue(driver.waitFor(() -> db().countRows("notifications") == 3, 10000));
        selectInbox();
        assertTrue(driver.waitFor(() -> titles(f).size() == 3, 10000));
        assertEquals(List.of("Gate closed", "Power cut", "Earlier"), titles(f));
    }

    private static String columnByTitle(String title, String name) {
        try (Cursor c = db().getReadableDatabase(AppUtils.getInstance().getDeviceKey())
                .rawQuery("select " + name + " from notifications where title=?", new String[]{title})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void anEmptyInboxOfANewHostAsksForTheWelcomeCardUntilItIsGiven() throws Exception {
        signIn();
        // Removed from the server but not from the device, so the host is still signed in locally
        // while its welcome request is refused.
        StandInServer.Host host = driver.server.hosts.remove(HOST);   // the server does not know the host yet
        NotificationFragment f = openInbox();
        assertTrue(driver.waitFor(() -> snackbar("Error in request, try again !"), 10000));
        // isRegistered stays false after the refusal, so the next INBOX page asks again.
        assertFalse(AppUtils.getInstance().isRegistered);
        assertEquals(View.VISIBLE, f.emptyText.getVisibility());

        driver.server.hosts.put(HOST, host);
        selectInbox();   // through WALL: the INBOX page is dropped and made again
        assertTrue(driver.waitFor(() -> AppUtils.getInstance().isRegistered, 10000));
        // Two sn.php requests: the refused one and the one just made.
        assertEquals(2, driver.server.requestsTo("sn.php").size());
        String asked = driver.server.requestsTo("sn.php").get(1);
        // The welcome request names the host and carries auth, the MD5 of the base64 of the host
        // number, plus a ver field.
        assertTrue(asked, asked.contains("type=welcome") && asked.contains("hostid=" + HOST)
                && asked.contains("auth=" + StandInServer.md5(StandInServer.b64(HOST))) && asked.contains("ver=1.0.1"));

        // the card comes with the server's push
        StandInServer.Push push = driver.server.pushes.get(driver.server.pushes.size() - 1);
        // The server records the pushes it sends; the last one must be addressed to this host.
        assertEquals(HOST, push.to);
        deliver(push.data);
        // instance is read anew because selectInbox rebuilt the fragment.
        assertTrue(driver.waitFor(() -> titles(NotificationFragment.instance).contains("Welcome Asha Rao"), 10000));
    }

    @Test
    public void acceptAndRejectAnswerTheServerAndTheButtonsShowIt() throws Exception {
        signIn();
        // "Yes,No" gives the card both buttons; addNotification returns the card's fields, nId
        // among them.
        String nId = driver.server.addNotification(HOST, "Party", "Join us on Friday?", "Club", false, "Yes,No").get("nId");
        NotificationFragment f = openInbox();
        assertTrue(driver.waitFor(() -> row(f, "Party") != null, 10000));

        Button yes = row(f, "Party").findViewById(R.id.acceptbtn);
        Button no = row(f, "Party").findViewById(R.id.rejectbtn);
        // An accept is written both to the local row and to the server's copy. Only the chosen
        // button is disabled, so the other stays open for a change of answer.
        yes.performClick();
        assertTrue(driver.waitFor(() -> "accept".equals(column(nId, "status")), 10000));
        assertEquals("accept", driver.server.notifications.get(nId).status);
        assertFalse(yes.isEnabled());
        assertTrue(no.isEnabled());
        // reopened from the table, the accepted button keeps its white label on the filled background
        toolbarRefresh();
        assertTrue(driver.waitFor(() -> row(f, "Party") != null && !row(f, "Party").findViewById(R.id.acceptbtn).isEnabled(), 10000));
        // After the reload, the disabled accept button is still drawn with semi_round_filled.
        assertEquals(R.drawable.semi_round_filled, shadowOf(row(f, "Party").findViewById(R.id.acceptbtn).getBackground()).getCreatedFromResId());

        // Answering no afterwards moves the status to reject and enables accept again.
        no.performClick();
        assertTrue(driver.waitFor(() -> "reject".equals(column(nId, "status")), 10000));
        assertEquals("reject", driver.server.notifications.get(nId).status);
        assertFalse(no.isEnabled());
        assertTrue(yes.isEnabled());

        // reopened from the table, the answer shows
        toolbarRefresh();
        assertTrue(driver.waitFor(() -> row(f, "Party") != null
                && !((Button) row(f, "Party").findViewById(R.id.rejectbtn)).isEnabled(), 10000));
        // The rejected button still shows its label, No, after the reload.
        assertEquals("No", text(row(f, "Party"), R.id.rejectbtn));

        // a card the server does not know: the answer is refused and said so
        store("local", "Stale", "Gone from the server", false, System.currentTimeMillis(), "true", "", "");
        toolbarRefresh();
        assertTrue(driver.waitFor(() -> row(f, "Stale") != null, 10000));
        row(f, "Stale").findViewById(R.id.acceptbtn).performClick();
        assertTrue(driver.waitFor(() -> snackbar("Error in request, try again !"), 10000));
        // When the server refuses, the local status stays empty, so no answer is recorded that was
        // not taken.
        assertEquals("", column("local", "status"));
    }

    private void toolbarRefresh() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.itemRefresh, 0);
    }

    @Test
    public void aBigImageOpensFullSizeThroughTheFileProvider() throws Exception {
        signIn();
        // Marked mounted so the fragment can save the big image on external storage, where the
        // test looks for it.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
        // The base64 text is decoded to bytes and given to the server as this card's big image.
        driver.server.addNotification(HOST, "New gym", "Opens Monday", "Club", false, "",
                java.util.Base64.getDecoder().decode(png));
        NotificationFragment f = openInbox();
        assertTrue(driver.waitFor(() -> row(f, "New gym") != null, 10000));
        View big = row(f, "New gym").findViewById(R.id.headerImg);
        assertEquals(View.VISIBLE, big.getVisibility());
        // The directory under external storage where the saved big image is looked for.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStorageDirectory(), ".visiagetBaseUripp");
        // a garbage collection during the load must not lose it (Picasso holds its target weakly)
        assertTrue(driver.waitFor(() -> { System.gc(); return saved.exists() && saved.list().length > 0; }, 10000));
        // The server's copy of the card gives the small image's name, which must end up in the
        // app's cache.
        String small = driver.server.notifications.values().iterator().next().smallImg;   // the sender's face
        assertTrue(driver.waitFor(() -> app.core.AppUtils.hasCachedFile(RuntimeEnvironment.getApplication(), small), 10000));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Drains every intent already started, so the next one read is the one the tap starts.
        while (app.getNextStartedActivity() != null) {
            // the screens the other tabs opened
        }
        big.performClick();
        Intent view = app.getNextStartedActivity();
        assertNotNull(view);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("wyse.cis.visi.fileprovider", view.getData().getAuthority());
        // The content URI maps external storage to /external, so the path is that folder plus the
        // saved file's name.
        assertEquals("/external/.visiagetBaseUripp/" + saved.list()[0], view.getData().getPath());
        // The read grant lets the viewing app open the content URI without holding a permission of
        // its own.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
