/*
 * Tests the visitor details screen that opens when a row of the Visitors tab is tapped.
 * visitorsTab prepares everything that path needs. That means a host on the server and as a local
 * user row, the kioskid preference, a small PNG saved under md5 of the mobile, storage
 * permissions, battery optimisations ignored, and one visit rung on the server in the chosen
 * state. It then launches and waits for the visit to reach the visitor table and the tab's list.
 * tapFirstRow lays the list out so that row 0 exists, taps it and follows the started activity.
 * The tests press buttons or call handlers directly, then check the server's records, the local
 * database, toasts and started intents.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.core.AppDatabase;
import app.core.ui.AppUtils;
import app.schedule.ui.VisitorFragment;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VisitorDetailsTest {
    /**
     * The one Application used for the database, preferences, permissions and package manager in
     * every test.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    /**
     * host and visit are set by visitorsTab and read by the tests to check what the server
     * recorded.
     */
    private StandInServer.Host host;
    private StandInServer.Visit visit;

    private AppDatabase db() {
        return AppUtils.getInstance().getDatabase(application);
    }

    /** A signed-in host with one visitor in the given state on the server, synced into the Visitors tab. */
    private VisitorFragment visitorsTab(String state) throws Exception {
        driver = new AppDriver();
        host = driver.server.addHost("9876543210", "Asha Rao", "Acme", "1234");
        // The local user row is built from the server Host's own fields, so the local and server
        // records agree.
        db().insertUser(host.name, "", host.mobile, "", null, "", host.pin, "" + System.currentTimeMillis(),
                "", "", "", "", "", host.kioskid, "true");
        app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "kioskid", host.kioskid);
        // An 8 by 8 bitmap saved as PNG under the name md5 gives for the host's mobile.
        app.core.AppUtils.savePng(application, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), AppUtils.getInstance().md5(host.mobile));
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((PowerManager) application.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(application.getPackageName(), true);
        // ring returns the server's Visit; its state is set before the launch, so the synced row
        // arrives as allowed or rejected.
        visit = driver.server.ring(host.mobile, "Ravi", "Courier Co", "9000000001", "Parcel for you");
        visit.state = state;
        driver.launch();
        MainActivity main = (MainActivity) driver.follow(10000);
        // The visit must be in the local visitor table before tab 1 is chosen, so the tab's list
        // has a row to show.
        assertTrue(driver.waitFor(() -> db().countRows("visitor") == 1, 10000));
        main.tabLayout.getTabAt(1).select();
        // VisitorFragment.instance is a static field; it is read once, so the wait below watches
        // that one fragment.
        VisitorFragment fragment = VisitorFragment.instance;
        assertTrue(driver.waitFor(() -> fragment.visitors.size() == 1, 10000));
        return fragment;
    }

    /** The host taps the list's first row. */
    private VisitorDetails tapFirstRow(VisitorFragment fragment) throws Exception {
        RecyclerView list = fragment.visitorList;
        // Under Robolectric the list has no size until measured and laid out, and without this
        // there would be no child row to click; 480 by 800 is room for the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performClick();
        // follow returns the newly started activity, and the cast fails if it is not
        // VisitorDetails.
        return (VisitorDetails) driver.follow(10000);
    }

    private String text(VisitorDetails details, int id) {
        return ((TextView) details.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowOpensItsVisitorAndTheExitCodeIsSetOnTheServer() throws Exception {
        VisitorDetails details = tapFirstRow(visitorsTab("allow"));
        assertEquals("Ravi", text(details, R.id.caller_location));
        assertEquals("Courier Co", text(details, R.id.visitor_From));
        assertEquals("Parcel for you", text(details, R.id.visitor_msg_));
        // A visit in state allow is described as allowed, and its exit button shows.
        assertEquals("You allowed visit", text(details, R.id.visitor_action_));
        assertEquals(View.VISIBLE, details.visitExitBtn.getVisibility());

        details.visitExitBtn.performClick();
        assertTrue(driver.waitFor(() -> "Exit code success".equals(ShadowToast.getTextOfLatestToast()), 10000));
        String code = text(details, R.id.exitCodeText);
        // The code is four digits with no leading zero, 1000 to 9999, and the same string must be
        // on the server's visit and in the local row's exitcode column.
        assertTrue(code, code.matches("[1-9][0-9]{3}"));
        assertEquals(code, driver.server.visits.get(visit.vk).exitCode);
        Cursor c = db().getVisitorsByKey(visit.vk);
        c.moveToFirst();
        assertEquals(code, c.getString(c.getColumnIndex("exitcode")));
        // Once a code is set, the exit button is hidden, though it still takes up its space.
        assertEquals(View.INVISIBLE, details.visitExitBtn.getVisibility());
    }

    @Test
    public void exitCodeForAVisitNotAllowedIsRefused() throws Exception {
        VisitorDetails details = tapFirstRow(visitorsTab("reject"));
        // State reject is described as denied.
        assertEquals("You denied visit", text(details, R.id.visitor_action_));
        // co.php refuses a visit that was not let in.
        details.onVisitExit(details.visitExitBtn);
        assertTrue(driver.waitFor(() -> "Visitor out Failed".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // A refused request leaves the server's exitCode as an empty string.
        assertEquals("", driver.server.visits.get(visit.vk).exitCode);
    }

    @Test
    public void blockAlwaysAllowAndReportReachTheServerAndTheButtons() throws Exception {
        VisitorDetails details = tapFirstRow(visitorsTab("allow"));
        // The info view is tapped first, before btn2 (block) and btn0 (always allow) are used.
        details.findViewById(R.id.info).performClick();
        Button block = details.findViewById(R.id.btn2);
        Button allow = details.findViewById(R.id.btn0);
        assertEquals("BLOCK", block.getText().toString());

        // Block toggles. Its label is awaited, then the block is checked both in the local
        // database by visit key and in the host's blocked set by the visitor's number, and a
        // second tap undoes it locally.
        block.performClick();
        assertTrue(driver.waitFor(() -> block.getText().toString().equals("UNBLOCK"), 10000));
        assertTrue(db().isBlocked(visit.vk));
        assertTrue(host.blocked.contains("9000000001"));
        block.performClick();
        assertTrue(driver.waitFor(() -> block.getText().toString().equals("BLOCK"), 10000));
        assertFalse(db().isBlocked(visit.vk));

        allow.performClick();
        // After always allow, the button offers APPROVAL REQ, and the number is preapproved
        // locally and on the server.
        assertTrue(driver.waitFor(() -> allow.getText().toString().equals("APPROVAL REQ"), 10000));
        assertTrue(db().isPreapproved("9000000001"));
        assertTrue(host.alwaysAllowed.contains("9000000001"));

        details.findViewById(R.id.btn1).performClick();
        // Sending an empty report only shows a prompt; the screen finishes only after a typed
        // report is sent, which the server then holds as its first report.
        details.findViewById(R.id.sendbtn).performClick();
        assertEquals("Please type report message !", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.reportext)).setText("Rude at the gate");
        details.findViewById(R.id.sendbtn).performClick();
        assertTrue(driver.waitFor(details::isFinishing, 10000));
        assertEquals("Rude at the gate", driver.server.reports.get(0).getString("report"));
    }

    @Test
    public void callMessageAndRateHandTheVisitorOn() throws Exception {
        VisitorDetails details = tapFirstRow(visitorsTab("allow"));
        // Without CALL_PHONE, callNow asks for it; once it is granted, the second call starts a
        // dial intent for the visitor's number.
        details.callNow(details.findViewById(R.id.extraview));
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(application).grantPermissions(Manifest.permission.CALL_PHONE);
        details.callNow(details.findViewById(R.id.extraview));
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9000000001", call.getDataString());

        // Without WhatsApp the message goes by SMS.
        details.messageNow(details.findViewById(R.id.extraview));
        Intent sms = shadowOf(details).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertEquals("9000000001", sms.getStringExtra("address"));

        // With WhatsApp and an exit code, the code goes with the message to the visitor's number with country code.
        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // An activity in the com.whatsapp package with a MAIN and LAUNCHER filter makes the
        // package manager report that app as present.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(whatsapp, launcher);
        // The exit code is fetched first, so the message that follows can carry it.
        details.visitExitBtn.performClick();
        assertTrue(driver.waitFor(() -> "Exit code success".equals(ShadowToast.getTextOfLatestToast()), 10000));
        details.messageNow(details.findViewById(R.id.extraview));
        String link = shadowOf(details).getNextStartedActivity().getDataString();
        // The phone has 91 put before the 10-digit number, and spaces in the text are
        // percent-encoded as %20.
        assertTrue(link, link.startsWith("https://api.whatsapp.com/send?phone=919000000001&text=Dear%20Ravi,%20exit%20code%20"
                + text(details, R.id.exitCodeText) + "%20for%20your%20visit"));

        details.findViewById(R.id.onRate).performClick();
        // Rate hands on the visit key, the host's mobile and the visitor's number as extras, then
        // closes the details screen.
        Intent rate = shadowOf(details).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(visit.vk, rate.getStringExtra("vk"));
        assertEquals(host.mobile, rate.getStringExtra("hmobile"));
        assertEquals("9000000001", rate.getStringExtra("mobile"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void aScheduledEntryOffersDeleteInsteadOfRate() throws Exception {
        VisitorFragment fragment = visitorsTab("allow");
        // The synced visit is removed, so the only row is the scheduled entry inserted next.
        db().deleteVisitors();
        // The meeting and the visitor row share the same name, mobile and value 482913, and the
        // visitor row is marked scheduled.
        db().insertMeeting("Guest", "Flat 4", "", "completed", "482913", "9000000005", "Dinner", "" + System.currentTimeMillis(), "{}", "TX1");
        db().insertVisitor("Guest", "Flat 4", "9000000005", "", 3, "", "482913", "", "" + System.currentTimeMillis(), "scheduled");
        // loadVisitors re-reads the table, and idle lets it finish before the row is tapped.
        fragment.loadVisitors();
        driver.idle();
        VisitorDetails details = tapFirstRow(fragment);
        assertEquals("Your scheduled visit", text(details, R.id.visitor_action_));
        assertEquals(View.INVISIBLE, details.findViewById(R.id.onRate).getVisibility());
        // Delete removes the meeting row, shows a toast, broadcasts REFRESH and closes the screen.
        details.findViewById(R.id.delbtn).performClick();
        assertEquals("Meeting has been deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().countRows("meetings"));
        assertTrue(shadowOf(application).getBroadcastIntents().stream().anyMatch(i -> "REFRESH".equals(i.getAction())));
        assertTrue(details.isFinishing());
    }
}
