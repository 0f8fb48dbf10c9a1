/*
 * Drives the invited-visits tab of the main screen through the app's launcher, checking its list,
 * search, refresh, cancel, delete, re-schedule and share against the server the AppDriver holds.
 * Each test first calls signedIn, which clears the tab singletons and stores one host both on that
 * server and in the local user table. It then seeds invites on the server or meetings in the
 * database, and calls start to open the tab and keep the fragment. The helpers names, row and
 * status read back the adapter's rows, one row's view and a meeting's stored type, and answer
 * presses a button of the latest confirmation dialog.
 */
package app.schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import app.adapter.VisitAdapter;
import app.core.AppDatabase;
import app.core.ui.AppUtils;
import standin.server.StandInServer.Invite;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.ScheduleVisit;

/** The INVITED tab (ScheduleFragment) of a signed-in host's main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {
    /**
     * The mobile number the host signs up with; every invite is added under it.
     */
    public static final String HOST = "9876500011";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); invite dates are whole days before or after
     * now, so their order is fixed whatever the clock reads.
     */
    static final long DAY = 86400000L;

    /**
     * driver is set by each test before start; main and fragment are set only by start, so helpers
     * that use them must run after it.
     */
    AppDriver driver;
    MainActivity main;
    ScheduleFragment fragment;

    /**
     * Holds the default selector that HomeFragmentTest.refuseNetworkOnMainThread replaced, so the
     * after-hook can put it back; it stays null in tests that never replace it.
     */
    private ProxySelector jdkProxies;

    /**
     * Runs after every test and restores the saved selector only when one was replaced, so later
     * tests may reach the server from the main thread again.
     */
    @After
    public void allowNetworkOnMainThread() {
        if (jdkProxies != null) {
            ProxySelector.setDefault(jdkProxies);
        }
    }

    /** A fresh process with a host signed up on the server and stored in the app, as after sign-in. */
    public static AppDriver signedIn() {
        // the tabs are the app's singletons too: a fresh process has none
        ScheduleFragment.instance = null;
        HomeFragment.instance = null;
        VisitorFragment.instance = null;
        NotificationFragment.instance = null;
        CommunityFragment.instance = null;
        // The driver is made only after the singletons are cleared, so the launch it performs
        // starts with no tab left over from an earlier test.
        AppDriver driver = new AppDriver();
        driver.server.addHost(HOST, "Asha Rao", "Acme", "1234");
        // The local row repeats the server's name, mobile, company and pin; the current time fills
        // the column after the pin and the remaining columns stay empty.
        db().insertUser("Asha Rao", "", HOST, "Acme", "", "", "1234", String.valueOf(System.currentTimeMillis()),
                "", "", "", "", "", "", "");
        return driver;
    }

    /**
     * The app's database for the Robolectric application; rows the tests insert here go into the
     * same database the app reads from.
     */
    public static AppDatabase db() {
        return AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication());
    }

    /** Starts the app from the launcher, which routes to the main screen, and taps its INVITED tab. */
    public static MainActivity openInvitedTab(AppDriver driver) throws Exception {
        driver.launch();
        // The activity the launcher opened next is cast to the main screen, so a launch that
        // routes anywhere else fails the test here.
        MainActivity main = (MainActivity) driver.follow(10000);
        // Tab 2 must be labelled INVITED, so a reordered tab bar fails on this check instead of
        // tapping the wrong tab.
        assertEquals("INVITED", main.tabLayout.getTabAt(2).getText().toString());
        main.tabLayout.getTabAt(2).view.performClick();
        // Waits for both the singleton and its view, because the helpers below read the list
        // straight out of the fragment's views.
        assertTrue(driver.waitFor(() -> ScheduleFragment.instance != null && ScheduleFragment.instance.getView() != null, 10000));
        return main;
    }

    void start() throws Exception {
        main = openInvitedTab(driver);
        fragment = (ScheduleFragment) ScheduleFragment.instance;
    }

    /**
     * Polls the main screen's texts for up to 10 s and returns false instead of throwing, so
     * callers wrap it in assertTrue.
     */
    boolean shows(String text) {
        return driver.waitFor(() -> AppDriver.texts(main).contains(text), 10000);
    }

    /** The names on the list's rows, top first. */
    List<String> names() {
        // Lets pending main-thread work run first, so a reload posted by a sync or broadcast
        // reaches the adapter before it is read.
        driver.idle();
        List<String> names = new ArrayList<>();
        VisitAdapter adapter = (VisitAdapter) fragment.visitorsList.getAdapter();
        // Reads the adapter's backing list, not its views, so rows below the screen count too;
        // with no adapter or a hidden list the loop never runs and the result is empty.
        for (int i = 0; adapter != null && fragment.visitorsList.isShown() && i < adapter.getItemCount(); i++) {
            names.add(adapter.visits.get(i).getName());
        }
        return names;
    }

    View row(String name) {
        int position = names().indexOf(name);
        // A RecyclerView only binds holders near the visible area, so the row is scrolled to first
        // and the wait covers the layout pass that binds it.
        fragment.visitorsList.scrollToPosition(position);
        driver.waitFor(() -> fragment.visitorsList.findViewHolderForAdapterPosition(position) != null, 10000);
        return fragment.visitorsList.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapTab(int index) {
        main.tabLayout.getTabAt(index).view.performClick();
        // Idling after the click lets the tab change and any broadcast it sends finish before the
        // test goes on.
        driver.idle();
    }

    String status(String sid) {
        // Opens the database with the device key and returns the type column of the meeting with
        // that sid, or null when no such row exists, which is how the tests detect a deletion.
        try (Cursor c = db().getReadableDatabase(AppUtils.getInstance().getDeviceKey())
                .rawQuery("select type from meetings where sid=?", new String[]{sid})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    void answer(String button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The title check makes sure the latest dialog is the confirmation and not some other
        // dialog left open.
        assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
        // "YES" maps to the positive button and any other label to the negative one.
        dialog.getButton(button.equals("YES") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void openingTheTabSyncsInvitesAndListsThemNewestFirstWithTheirButtons() throws Exception {
        driver = signedIn();
        long now = System.currentTimeMillis();
        // Three invites one day past, five days ahead and three days ahead; only the past one is
        // also stored on the phone, as a pending meeting.
        Invite ravi = driver.server.addInvite(HOST, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting", now - DAY);
        Invite meera = driver.server.addInvite(HOST, "Meera Shah", "9000000002", "Green Co", "Interview", now + 5 * DAY);
        driver.server.addInvite(HOST, "Kiran Das", "9000000003", "Red Inc", "Delivery", now + 3 * DAY);
        // Ravi's invite was made on this phone; the guest has come since
        db().insertMeeting("Ravi Kumar", "Blue Ltd", "", "pending", ravi.sid, "9000000001", "Meeting",
                String.valueOf(ravi.date), "{}", ravi.txid);
        // Marks the past invite as arrived on the server, which the sync turns into the local type
        // "completed", checked below.
        driver.server.arrive(ravi.sid);
        // Network use on the main thread is refused from here on, so the sync has to do its
        // request off the main thread.
        jdkProxies = HomeFragmentTest.refuseNetworkOnMainThread();
        start();

        // The toast reports 2 invites, while the table count at the end confirms three meetings
        // are stored.
        assertTrue(shows("2 invites updated"));
        assertTrue(driver.server.requestsTo("schedulesync.php").get(0).contains("type=sync"));
        // Newest date first: +5 days, then +3 days, then −1 day.
        assertEquals(List.of("Meera Shah", "Kiran Das", "Ravi Kumar"), names());
        assertEquals("pending", status(meera.sid));
        View pending = row("Meera Shah");
        // every text of a row reads in full on a 320 dp screen
        assertEquals(List.of(), AppDriver.cutTexts(pending));
        // A pending row offers CANCEL on the reject button, hides the accept button and shows
        // sharing.
        assertEquals("CANCEL", ((TextView) pending.findViewById(R.id.rejectbtn)).getText().toString());
        assertEquals(View.INVISIBLE, pending.findViewById(R.id.acceptbtn).getVisibility());
        assertEquals(View.VISIBLE, pending.findViewById(R.id.shareinvite).getVisibility());

        // the known invite is updated in place, with the guest's photo from the server
        assertEquals("completed", status(ravi.sid));
        View done = row("Ravi Kumar");
        assertEquals(List.of(), AppDriver.cutTexts(done));
        // A completed row turns the accept button into RE-SCHEDULE and the reject button into
        // DELETE, and hides sharing.
        assertEquals("RE-SCHEDULE", ((TextView) done.findViewById(R.id.acceptbtn)).getText().toString());
        assertEquals("DELETE", ((TextView) done.findViewById(R.id.rejectbtn)).getText().toString());
        assertEquals(View.INVISIBLE, done.findViewById(R.id.shareinvite).getVisibility());
        ImageView face = done.findViewById(R.id.userFace);
        // The photo counts as loaded only once the drawable is a bitmap that was not made from the
        // ic_face_new placeholder.
        assertTrue(driver.waitFor(() -> face.getDrawable() instanceof BitmapDrawable
                && shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.ic_face_new, 10000));
        // Three meetings in all: the known invite was updated in place, not stored a second time.
        try (Cursor c = db().queryTableOrderedBy("meetings", "dateTime")) {
            assertEquals(3, c.getCount());
        }
    }

    @Test
    public void searchFiltersTheListAndRefreshReloadsTheTable() throws Exception {
        driver = signedIn();
        long now = System.currentTimeMillis();
        Invite ravi = driver.server.addInvite(HOST, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting", now + 3 * DAY);
        driver.server.addInvite(HOST, "Meera Shah", "9000000002", "Green Co", "Interview", now + 5 * DAY);
        start();
        assertTrue(shows("2 invites updated"));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.msearch).getActionView();
        // Matching ignores case: "RAVI" finds the name, "green" finds the company, and the sid
        // finds its own invite.
        search.setQuery("RAVI", false);
        assertEquals(List.of("Ravi Kumar"), names());
        search.setQuery("green", false);
        assertEquals(List.of("Meera Shah"), names());
        search.setQuery(ravi.sid, false);
        assertEquals(List.of("Ravi Kumar"), names());
        // nothing matches: the list keeps what it showed
        search.setQuery("nobody", false);
        assertEquals(List.of("Ravi Kumar"), names());
        // An empty query brings back every row, still in date order.
        search.setQuery("", false);
        assertEquals(List.of("Meera Shah", "Ravi Kumar"), names());

        // an invite stored while the list is shown (ScheduleVisit stores its own): refresh shows it
        db().insertMeeting("Kiran Das", "Red Inc", "", "pending", "555111", "9000000003", "Delivery",
                String.valueOf(now + 4 * DAY), "", "TX1");
        // The new meeting is four days ahead, so the reloaded list places it between the five-day
        // and three-day invites.
        toolbar.getMenu().performIdentifierAction(R.id.itemRefresh, 0);
        assertEquals(List.of("Meera Shah", "Kiran Das", "Ravi Kumar"), names());

        // and coming back to the tab sends SCHEDULED_VISIT_REFRESH, which reloads it too
        db().insertMeeting("Lata Iyer", "Violet Pvt", "", "pending", "555222", "9000000004", "Audit",
                String.valueOf(now + 9 * DAY), "", "TX2");
        // Leaving for tab 3 and coming back to tab 2 triggers the broadcast; the meeting nine days
        // ahead should then come first.
        tapTab(3);
        tapTab(2);
        driver.waitFor(() -> names().size() == 4, 10000);
        assertEquals(List.of("Lata Iyer", "Meera Shah", "Kiran Das", "Ravi Kumar"), names());
    }

    @Test
    public void cancelDeletesAPendingInviteOnTheServerAndDeleteACompletedOneLocally() throws Exception {
        driver = signedIn();
        long now = System.currentTimeMillis();
        Invite ravi = driver.server.addInvite(HOST, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting", now + 3 * DAY);
        Invite meera = driver.server.addInvite(HOST, "Meera Shah", "9000000002", "Green Co", "Interview", now + 5 * DAY);
        // Marking the second invite as arrived makes it completed after the sync, so its reject
        // button is DELETE.
        driver.server.arrive(meera.sid);
        start();
        assertTrue(shows("2 invites updated"));

        // NO leaves the invite
        row("Ravi Kumar").findViewById(R.id.rejectbtn).performClick();
        driver.idle();
        answer("NO");
        // nothing may be sent or deleted: a fixed wait
        driver.waitFor(() -> false, 300);
        assertTrue(driver.server.invites.containsKey(ravi.sid));
        assertEquals(List.of("Meera Shah", "Ravi Kumar"), names());

        row("Ravi Kumar").findViewById(R.id.rejectbtn).performClick();
        driver.idle();
        // YES on a pending invite must delete it on the server and on the phone; the wait covers
        // the request and the reload.
        answer("YES");
        assertTrue(driver.waitFor(() -> names().equals(List.of("Meera Shah")), 10000));
        assertFalse(driver.server.invites.containsKey(ravi.sid));
        assertNull(status(ravi.sid));

        // a completed visit is deleted from the phone only
        row("Meera Shah").findViewById(R.id.rejectbtn).performClick();
        driver.idle();
        answer("YES");
        // An emptied list may be hidden instead of showing no rows, so either state ends the wait.
        assertTrue(driver.waitFor(() -> names().isEmpty() || !fragment.visitorsList.isShown(), 10000));
        assertNull(status(meera.sid));
        // Deleting a completed visit leaves the server's invite in place.
        assertTrue(driver.server.invites.containsKey(meera.sid));
        assertTrue(shows("Scheduled visits appear here, to schedule new visit tap on + button"));
    }

    @Test
    public void cancelRefusedByTheServerKeepsTheInviteAndSaysSo() throws Exception {
        driver = signedIn();
        Invite ravi = driver.server.addInvite(HOST, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting",
                System.currentTimeMillis() + 3 * DAY);
        start();
        assertTrue(shows("1 invites updated"));
        // the guest came after the sync: the server no longer cancels it
        driver.server.arrive(ravi.sid);
        row("Ravi Kumar").findViewById(R.id.rejectbtn).performClick();
        driver.idle();
        answer("YES");
        // The refused cancel shows the error text, and the meeting stays pending and listed.
        assertTrue(shows("Error in request, try again !"));
        assertEquals("pending", status(ravi.sid));
        assertEquals(List.of("Ravi Kumar"), names());
    }

    @Test
    public void reScheduleOpensTheFormWithTheInvitesStoredFieldsAndNoDates() throws Exception {
        driver = signedIn();
        // The stored form carries an email and both dates; the test checks that the email reaches
        // the page and the dates do not.
        JSONObject form = new JSONObject().put("name", "Ravi Kumar").put("purpose", "Meeting")
                .put("mobile", "9000000001").put("address", "Blue Ltd").put("email", "ravi@blue.example")
                .put("start_date", "2026-01-05 10:30:00").put("end_date", "2026-01-05 12:00:00");
        // A completed meeting, one day old, with transaction id TX42 and the form above stored as
        // its JSON column.
        db().insertMeeting("Ravi Kumar", "Blue Ltd", "", "completed", "481516", "9000000001", "Meeting",
                String.valueOf(System.currentTimeMillis() - DAY), form.toString(), "TX42");
        start();
        assertEquals(List.of("Ravi Kumar"), names());

        // a phone that never opened the form (the invite came with the sync) fetches it
        row("Ravi Kumar").findViewById(R.id.acceptbtn).performClick();
        // The re-schedule button opens ScheduleVisit with the isreschedule flag and the meeting's
        // transaction id as extras.
        ScheduleVisit visit = (ScheduleVisit) driver.follow(10000);
        assertTrue(visit.getIntent().getBooleanExtra("isreschedule", false));
        assertEquals("TX42", visit.getIntent().getStringExtra("txid"));
        ShadowWebView web = shadowOf(visit.webView);
        // Waits until the activity has given the WebView its page data, which has to happen before
        // the page can report finishing.
        assertTrue(driver.waitFor(() -> web.getLastLoadData() != null, 10000));
        // the WebView has no engine here: the page's load ends as the WebView reports it
        web.getWebViewClient().onPageFinished(visit.webView, "about:blank");
        assertTrue(driver.waitFor(() -> String.valueOf(web.getLastLoadedUrl()).startsWith("javascript:init("), 10000));
        String url = web.getLastLoadedUrl();
        // Strips the "javascript:init('" prefix and the closing "')" to leave the JSON:
        // "javascript:init('{…}')" becomes "{…}".
        JSONObject init = new JSONObject(url.substring("javascript:init('".length(), url.length() - 2));
        assertEquals("Ravi Kumar", init.getString("name"));
        assertEquals("ravi@blue.example", init.getString("email"));
        // Both dates are blanked, so a re-schedule starts with no dates while name and email come
        // from the stored form.
        assertEquals("", init.getString("start_date"));
        assertEquals("", init.getString("end_date"));
    }

    @Test
    public void shareGivesTheInviteTextToTheTab() throws Exception {
        driver = signedIn();
        Invite ravi = driver.server.addInvite(HOST, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting",
                System.currentTimeMillis() + 3 * DAY);
        start();
        assertTrue(shows("1 invites updated"));
        View row = row("Ravi Kumar");
        // The expected share text uses the time exactly as the row shows it, so the check holds
        // whatever time format the row uses.
        String time = ((TextView) row.findViewById(R.id.scheduleTime)).getText().toString();
        row.findViewById(R.id.shareinvite).performClick();
        assertTrue(shows("Invite code " + ravi.sid + " for visit on " + time + ", visit scheduled using guestpass.example"));
    }
}
