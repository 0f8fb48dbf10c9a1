/*
 * Drives the visitors tab of the main screen against the AppDriver's server, covering its list,
 * search, refresh, sync, clear, go-away toggle, test call, start-up checks, receiver lifecycle, QR
 * scanning and help items. signedIn stores a host on the server and as local user row 1, with an
 * optional kiosk id preference and profile photo, and grants storage access and a
 * battery-optimisation exemption. openVisitorsTab then builds MainActivity through a kept
 * controller, so tests can drive its lifecycle, selects tab 1 and waits for the first load and the
 * start-up sync. The remaining helpers act on the toolbar menu, the list rows and the fragment's
 * dialogs.
 */
package app.schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.core.AppDatabase;
import app.core.ui.AppUtils;
import standin.server.StandInServer;
import wyse.cis.visi.ActivityBlocked;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.QrCaptureActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class VisitorFragmentTest {
    /**
     * Robolectric's application; the database, preferences, saved files and registered receivers
     * in these tests all belong to it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private StandInServer.Host host;
    /**
     * Kept so a test can pause, stop and restart MainActivity and watch what the fragment
     * registers and removes.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private VisitorFragment fragment;

    /** A signed-up host on the server and in user row 1, with a kiosk id and a profile photo unless told. */
    private void signedIn(boolean kiosk, boolean photo) throws Exception {
        driver = new AppDriver();
        host = driver.server.addHost("9876543210", "Asha Rao", "Acme", "1234");
        // The kiosk id sits in the second-last column and the last starts as "true"; after a test
        // call succeeds the test expects the testcall column to read "false".
        db().insertUser(host.name, "", host.mobile, "", null, "", host.pin, String.valueOf(System.currentTimeMillis()),
                "", "", "", "", "", host.kioskid, "true");
        if (kiosk) {
            // The kiosk preference is skipped when kiosk is false, which the start-up test needs
            // in order to see the missing-kiosk dialog.
            app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "kioskid", host.kioskid);
        }
        if (photo) {
            // The photo is saved under the md5 of the host's mobile; an 8 × 8 bitmap is enough for
            // it to exist. Without it the start-up checks ask for a profile photo.
            app.core.AppUtils.savePng(application, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), AppUtils.getInstance().md5(host.mobile));
        }
        // Granting storage access and the battery exemption up front keeps their prompts out of
        // the tests that are not about them.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(application.getPackageName(), true);
    }

    /** The splash opens MainActivity (kept with its controller); then the host taps the VISITORS tab. */
    private VisitorFragment openVisitorsTab() throws Exception {
        driver.launch();
        // A one-element array lets the lambda keep the intent it found; the wait ends only when
        // the splash has started an intent that names a component.
        Intent[] next = new Intent[1];
        assertTrue(driver.waitFor(() -> (next[0] = shadowOf(driver.current).getNextStartedActivity()) != null
                && next[0].getComponent() != null, 10000));
        // MainActivity is built from that intent through a controller instead of being followed by
        // the driver, so lifecycle calls can be issued on it later; setup takes it through create,
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        driver.current = main = controller.get();
        driver.idle();
        // Tab 1 is the visitors tab.
        main.tabLayout.getTabAt(1).select();
        driver.waitFor(() -> VisitorFragment.instance != null && VisitorFragment.instance.getView() != null, 10000);
        fragment = VisitorFragment.instance;
        // the first load runs 500 ms after the view is made
        driver.waitFor(() -> fragment.progressBar.getVisibility() == View.INVISIBLE, 10000);
        // the silent sync on start stores what the server answers from its worker thread (the tests wait for that)
        driver.waitFor(() -> !driver.server.requestsTo("syncvisitors.php").isEmpty(), 10000);
        return fragment;
    }

    private AppDatabase db() {
        return AppUtils.getInstance().getDatabase(application);
    }

    private void menu(int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        driver.idle();
    }

    private String menuTitle(int id) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id).getTitle().toString();
    }

    /** The shown rows: "[header] name" for each, top first. */
    private List<String> rows() {
        driver.idle();
        RecyclerView list = fragment.visitorList;
        // Without a measure and layout pass the RecyclerView has no child views under Robolectric;
        // an exact 480 × 2000 size gives room for every row these tests create.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView sep = row.findViewById(R.id.list_sep);
            // Each label is the header text in brackets, when the header is visible, followed by
            // the name, e.g. "[TODAY] Meena", or just the name when the header is hidden.
            rows.add((sep.getVisibility() == View.VISIBLE ? "[" + sep.getText() + "] " : "")
                    + ((TextView) row.findViewById(R.id.caller_location)).getText());
        }
        return rows;
    }

    private StandInServer.Visit visit(String name, String mobile, String state, long agoMillis) {
        // The server makes the visit with the company set to the name plus " Co" and the message
        // "Hello from " plus the name; the sync test reads that message back from the table.
        StandInServer.Visit visit = driver.server.ring(host.mobile, name, name + " Co", mobile, "Hello from " + name);
        visit.state = state;
        // State and time are overwritten after the ring, so a test can set up allowed, rejected or
        // ended visits at chosen ages.
        visit.time = System.currentTimeMillis() - agoMillis;
        return visit;
    }

    private Button dialogButton(Dialog dialog, String text) {
        // The dialog's two buttons carry different labels from dialog to dialog, so the button is
        // found by its text; when neither matches, the test fails with the missing label.
        for (int id : new int[]{R.id.allowBtn, R.id.denyBtn}) {
            Button button = dialog.findViewById(id);
            if (button.getText().toString().equals(text)) {
                return button;
            }
        }
        throw new AssertionError("no " + text + " button");
    }

    private String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.alerttext)).getText().toString();
    }

    @Test
    public void listShowsStoredVisitorsNewestFirstAndReloadsOnRefreshSearchAndMenu() throws Exception {
        signedIn(true, true);
        openVisitorsTab();
        // With no stored visitors both the empty message and the test-call button are shown.
        assertEquals(View.VISIBLE, fragment.emptyMessage.getVisibility());
        assertEquals(View.VISIBLE, fragment.testCallButton.getVisibility());

        long now = System.currentTimeMillis();
        // Visitors three days, one minute and thirty seconds old, inserted straight into the table
        // while the list is already showing.
        db().insertVisitor("Old Friend", "Home", "9000000003", "", 3, "", "vk3", "", "" + (now - 3 * 86400000L), "allow");
        db().insertVisitor("Ravi", "Courier Co", "9000000001", "", 1, "", "vk1", "", "" + (now - 60000), "receive");
        db().insertVisitor("Meena", "Main Gate", "9000000002", "", 0, "", "vk2", "", "" + (now - 30000), "reject");
        // Selecting the tab again broadcasts REFRESH, which reloads the list.
        main.tabLayout.getTabAt(2).select();
        main.tabLayout.getTabAt(1).select();
        assertTrue(driver.waitFor(() -> fragment.visitors.size() == 3, 10000));
        List<String> rows = rows();
        assertEquals(3, rows.size());
        // The newest row's header may read TODAY or Just, the second row may carry TODAY or no
        // header, and the oldest shows its date as dd-mm-yyyy.
        assertTrue(rows.get(0), rows.get(0).matches("\\[(TODAY|Just)\\] Meena"));
        assertEquals("Ravi", rows.get(1).replaceAll("^\\[TODAY\\] ", ""));
        assertTrue(rows.get(2), rows.get(2).matches("\\[\\d\\d-\\d\\d-\\d{4}\\] Old Friend"));
        assertEquals(View.INVISIBLE, fragment.emptyMessage.getVisibility());

        // The search box filters on name, company or time; clearing it shows every row again.
        fragment.searchView.setQuery("gate", false);
        assertEquals(List.of("Meena"), strip(rows()));
        fragment.searchView.setQuery("", false);
        assertEquals(3, rows().size());

        // The menu's refresh reads the table again.
        db().insertVisitor("Zoya", "Bakery", "9000000004", "", 3, "", "vk4", "", "" + now, "allow");
        menu(R.id.itemRefresh);
        assertEquals(4, fragment.visitors.size());
        assertEquals("Zoya", strip(rows()).get(0));
    }

    private static List<String> strip(List<String> rows) {
        List<String> names = new ArrayList<>();
        for (String row : rows) {
            // Drops a leading bracketed header and its space: "[TODAY] Meena" becomes "Meena"; a
            // row without a header is kept as is.
            names.add(row.replaceAll("^\\[[^]]*\\] ", ""));
        }
        return names;
    }

    /** The application context the fragment keeps, counting what is registered on and removed from it. */
    private static final class AppContext extends ContextWrapper {
        /**
         * Counts the calls that pass through this wrapper; it forwards each one to the real
         * application.
         */
        int registered, unregistered;

        AppContext(Context base) {
            super(base);
        }

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            registered++;
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            unregistered++;
            super.unregisterReceiver(receiver);
        }
    }

    @Test
    public void eachStopRemovesTheReceiverFromTheContextItWasRegisteredOn() throws Exception {
        signedIn(true, true);
        openVisitorsTab();
        AppContext appContext = new AppContext(application);
        // The wrapper is put in after the first resume, so the first registration is on the
        // application itself. Each stop then unregisters through the wrapper and each start
        // registers through it, giving 2 and 2, and with the wrapper forwarding, one registration
        // stays live.
        fragment.context = appContext;
        controller.pause().stop().restart().start().resume();
        controller.pause().stop().restart().start().resume();
        driver.idle();
        assertEquals(2, appContext.registered);
        assertEquals(2, appContext.unregistered);
        assertEquals(1, registrations().size());
    }

    private List<ShadowApplication.Wrapper> registrations() {
        List<ShadowApplication.Wrapper> found = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(application).getRegisteredReceivers()) {
            // Receivers are matched by identity, so only the fragment's own refresh receiver is
            // counted.
            if (w.getBroadcastReceiver() == fragment.refreshReceiver) {
                found.add(w);
            }
        }
        return found;
    }

    @Test
    public void syncOnStartIsSilentAndMenuSyncStoresNewVisitorsAndExitCodes() throws Exception {
        signedIn(true, true);
        // This visit exists before the tab opens, so the silent start-up sync stores it without a
        // toast.
        StandInServer.Visit allowed = visit("Ravi", "9000000001", "allow", 120000);
        openVisitorsTab();
        assertTrue(driver.waitFor(() -> db().countRows("visitor") == 1, 10000));
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Two new visits appear after the start, and the allowed one gets an exit code; the menu
        // sync should store both new visits and update the existing one.
        StandInServer.Visit denied = visit("Meena", "9000000002", "reject", 60000);
        StandInServer.Visit missed = visit("Kiran", "9000000003", "end", 30000);
        allowed.exitCode = "4321";
        menu(R.id.sync);
        assertTrue(driver.waitFor(() -> "2 visitors updated".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Newest first by time: 30 s, 60 s, then 120 s ago.
        assertEquals(List.of("Kiran", "Meena", "Ravi"), strip(rows()));
        Cursor c = db().getVisitorsByKey(denied.vk);
        assertTrue(c.moveToFirst());
        // The server states map onto visitorAction as reject → 0, end → 1 and allow → 3; the face
        // column holds the visit key, and the face image is cached under that key.
        assertEquals(0, c.getInt(c.getColumnIndex("visitorAction")));
        assertEquals("reject", c.getString(c.getColumnIndex("type")));
        assertEquals("Hello from Meena", c.getString(c.getColumnIndex("visitorMsg")));
        assertEquals(denied.vk, c.getString(c.getColumnIndex("visitorFace")));
        assertTrue(app.core.AppUtils.hasCachedFile(application, denied.vk));
        c = db().getVisitorsByKey(missed.vk);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(c.getColumnIndex("visitorAction")));
        c = db().getVisitorsByKey(allowed.vk);
        assertTrue(c.moveToFirst());
        assertEquals(3, c.getInt(c.getColumnIndex("visitorAction")));
        assertEquals("4321", c.getString(c.getColumnIndex("exitcode")));

        // A second sync with nothing new gives the "nothing to update" toast, leaves no progress
        // dialog showing and adds no rows.
        menu(R.id.sync);
        assertTrue(driver.waitFor(() -> "Sync completed, nothing to update.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(AppUtils.getInstance().getProgressDialog().isShowing());
        assertEquals(3, db().countRows("visitor"));
    }

    @Test
    public void clearAsksThenDeletesEveryVisitor() throws Exception {
        signedIn(true, true);
        visit("Ravi", "9000000001", "allow", 60000);
        openVisitorsTab();
        assertTrue(driver.waitFor(() -> db().countRows("visitor") == 1, 10000));
        menu(R.id.itemRefresh);
        assertEquals(1, rows().size());

        menu(R.id.itemclear);
        // Cancelling the confirmation leaves the table untouched; only the positive button
        // deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertEquals(1, db().countRows("visitor"));
        menu(R.id.itemclear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        driver.idle();
        assertEquals(0, db().countRows("visitor"));
        assertEquals(0, rows().size());
        // Once the list is emptied the test-call button is shown again.
        assertEquals(View.VISIBLE, fragment.testCallButton.getVisibility());
    }

    @Test
    public void goAwayStoresTheSettingsRowThenTogglesIsbgAndBroadcastsRunbg() throws Exception {
        signedIn(true, true);
        openVisitorsTab();
        assertEquals(0, db().countRows("settings"));
        // The first press creates the settings row with isbg "false", switches the title to STAY
        // ONLINE and sends no RUNBG broadcast.
        menu(R.id.startBg);
        assertEquals(1, db().countRows("settings"));
        assertEquals("false", setting().getString("isbg"));
        assertEquals("STAY ONLINE", menuTitle(R.id.startBg));
        assertEquals("app-server.example", setting().getString("dns"));
        assertTrue(shadowOf(application).getBroadcastIntents().stream().noneMatch(i -> "RUNBG".equals(i.getAction())));

        // Each later press flips isbg and the title and broadcasts RUNBG with the new value, so
        // only the second and third presses produce the statuses "true" then "false".
        menu(R.id.startBg);
        assertEquals("true", setting().getString("isbg"));
        assertEquals("GO AWAY", menuTitle(R.id.startBg));
        assertEquals("app-server.example", setting().getString("dns"));   // the other stored keys stay
        menu(R.id.startBg);
        assertEquals("false", setting().getString("isbg"));
        assertEquals("STAY ONLINE", menuTitle(R.id.startBg));
        List<String> statuses = new ArrayList<>();
        for (Intent i : shadowOf(application).getBroadcastIntents()) {
            if ("RUNBG".equals(i.getAction())) {
                statuses.add(i.getStringExtra("status"));
            }
        }
        assertEquals(List.of("true", "false"), statuses);
    }

    private JSONObject setting() throws Exception {
        // Reads the newest settings row and parses its setting column as JSON.
        Cursor c = db().queryTableDescending("settings");
        c.moveToFirst();
        return new JSONObject(c.getString(c.getColumnIndex("setting")));
    }

    @Test
    public void testCallButtonAsksTheServerAndHidesOnSuccess() throws Exception {
        signedIn(true, true);
        openVisitorsTab();
        fragment.testCallButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("All set, get demo visitor now", title(dialog));
        // TEST VISITOR asks the server for a test call; on success the button hides, the host's
        // count on the server goes to 1, user row 1 records "false" and a push with callAction
        // "testcall" goes to the host.
        dialogButton(dialog, "TEST VISITOR").performClick();
        assertTrue(driver.waitFor(() -> fragment.testCallButton.getVisibility() == View.INVISIBLE, 10000));
        assertEquals(1, host.testCalls);
        Cursor c = db().getUserById(1);
        c.moveToFirst();
        assertEquals("false", c.getString(c.getColumnIndex("testcall")));
        assertEquals("testcall", driver.server.pushesTo(host.mobile).get(0).get("callAction"));
    }

    @Test
    public void makersThatNeedSettingsGetTheSettingsPageBeforeTheTestCall() throws Exception {
        // Setting Build.MANUFACTURER changes the test-call dialog to the additional-settings one.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "Xiaomi");
        signedIn(true, true);
        openVisitorsTab();
        fragment.testCallButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("You need to do some additional settings.", title(dialog));
        dialogButton(dialog, "VIEW SETTINGS").performClick();
        // The link opens in whatever handles it (here the app's own link activity claims the server's address).
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String url = page.getDataString();
        assertTrue(url, url.startsWith("https://app-server.example/api/v1/appset.php?n="));
        // The page the server gives for that link names the maker.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        assertTrue(new String(conn.getInputStream().readAllBytes()).contains("XIAOMI must let the app run"));

        // After the settings page, the button goes through a TEST CALL dialog before the TEST
        // VISITOR one.
        fragment.testCallButton.performClick();
        dialogButton(ShadowDialog.getLatestDialog(), "TEST CALL").performClick();
        dialogButton(ShadowDialog.getLatestDialog(), "TEST VISITOR").performClick();
        assertTrue(driver.waitFor(() -> host.testCalls == 1, 10000));
    }

    @Test
    public void startUpChecksBlockedAccountCountryKioskPhotoAndContacts() throws Exception {
        signedIn(false, false);
        // With no kiosk id, no photo and a contacts rationale to show, the start-up checks should
        // open their prompts together.
        shadowOf(application.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        openVisitorsTab();
        // The start-up checks store a country row, and the test fixes the code it must hold.
        Cursor c = db().queryTableDescending("user_country");
        assertTrue(c.moveToFirst());
        assertEquals("91", c.getString(c.getColumnIndex("code")));
        List<String> titles = new ArrayList<>();
        // Several start-up dialogs are open at once, so the titles of every dialog still showing
        // are collected.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                titles.add(title(d));
            }
        }
        assertTrue(titles.toString(), titles.contains("Profile photo"));
        assertTrue(titles.toString(), titles.contains("Engage, Communicate and Collaborate !"));
        assertTrue(titles.toString(), titles.contains("Kiosk address is missing !"));

        // SET NOW leads to the profile, where the kiosk id is set.
        dialogButton(fragment.dialog, "SET NOW").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(host.mobile, next.getStringExtra("hostMobile"));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && title(d).startsWith("Engage")) {
                // ALLOW on the contacts explanation is what requests READ_CONTACTS.
                dialogButton(d, "ALLOW").performClick();
            }
        }
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void aBlockedAccountLeavesForTheBlockedScreen() throws Exception {
        signedIn(true, true);
        // A stored status of "true" makes the tab start the blocked screen and finish
        // MainActivity.
        db().insertAccountStatus("true");
        openVisitorsTab();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityBlocked.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void qrScanSendsLoginCodesToTheServerAndOpensLinks() throws Exception {
        signedIn(true, true);
        // The same security code is set on the server and in the app's preferences before the tab
        // opens.
        host.securityCode = "123456";
        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "security_code", "123456");
        openVisitorsTab();
        String code = driver.server.qrLoginCode();
        Intent scan = scanned(code);
        assertEquals(QrCaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner screen the integrator opens builds its camera view.
        QrCaptureActivity capture = (QrCaptureActivity) driver.open(scan);
        assertNotNull(capture.barcodeView);
        driver.current = main;
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("Login successful"), 10000));
        // The server records the login under the code minus its first two characters, mapped to
        // the host's mobile.
        assertEquals(host.mobile, driver.server.qrLogins.get(code.substring(2)));
        // The same code again is refused, and the snackbar says why.
        scanned(code);
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("QR code expired, reload it and scan again"), 10000));

        // A scanned web link opens the app's WebViewActivity with the link as the url extra, and
        // plain text is handed on as the data extra.
        scanned("https://example.com/page");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://example.com/page", web.getStringExtra("url"));
        scanned("plain text");
        assertEquals("plain text", shadowOf(main).getNextStartedActivity().getStringExtra("data"));
    }

    /** The menu's scan opens the scanner, which gives back the text. */
    private Intent scanned(String text) {
        // The scan menu item starts the scanner for a result; the test answers it with RESULT_OK
        // and the text in SCAN_RESULT, then idles so the result is handled.
        menu(R.id.visiappweb);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        driver.idle();
        return scan;
    }

    @Test
    public void feedbackAndFaqOpenMailAndTheFaqPage() throws Exception {
        signedIn(true, true);
        openVisitorsTab();
        // Feedback opens a mailto link with a subject, and FAQ opens WebViewActivity with the help
        // page and isProgress false.
        menu(R.id.feedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:support@company.example?subject="));
        menu(R.id.faq);
        Intent faq = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("https://help.example/help", faq.getStringExtra("url"));
        assertFalse(faq.getBooleanExtra("isProgress", false));
    }
}
