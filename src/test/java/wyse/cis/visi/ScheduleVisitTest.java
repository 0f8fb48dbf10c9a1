/*
 * Exercises ScheduleVisit, a WebView form whose page talks to the app through a JavaScript bridge
 * named android, under Robolectric against the app's test server. RecordingWebView keeps every
 * loadUrl string, which is how the app's javascript: calls into the page are observed, and page
 * invokes the bridge's methods by reflection the way the page's script would. start signs in and
 * opens the INVITED tab, openForm taps + and waits for the page, and pick answers the date and
 * time pickers that the bridge opens. The fields driver, main and visit carry this state between
 * the helpers, so start must run before openForm. Contacts serves the phone's contact list to the
 * contact picker.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.schedule.ui.ScheduleFragmentTest;
import standin.server.StandInServer.Invite;

/** ScheduleVisit, the invite form the INVITED tab's + button opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScheduleVisitTest.RecordingWebView.class)
public class ScheduleVisitTest {
    /** The WebView has no JavaScript engine here: this keeps every script the app runs in the page. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every URL given to loadUrl, in call order. The app's scripts arrive as javascript: URLs,
         * so the last entry is the latest script.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is recorded first, and super then keeps the shadow's own handling of the
            // call.
            scripts.add(url);
            super.loadUrl(url);
        }
    }

    /** The phone's contacts: one person with a phone number and an email. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Phone queries are told apart by the URI path. Any other query is treated as the
            // email lookup.
            if (uri.getPath().startsWith("/data/phones")) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID});
                // A single row holding a formatted number with a space and a dash, a name with an
                // apostrophe, and contact id 7, which the email lookup below must be asked for.
                c.addRow(new Object[]{"+91 90000-00005", "Neha O'Brien", "7"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS});
            // The email row is returned only when the single selection argument is contact id 7.
            // Any other argument gets an empty cursor, so an email lookup with any other contact
            // id finds nothing.
            if (args != null && args.length == 1 && args[0].equals("7")) {
                c.addRow(new Object[]{"neha@orange.example"});
            }
            return c;
        }

        /**
         * Only queries are used by these tests; the other provider methods do nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Set by start and openForm and shared by every helper below. Each test builds them again.
     */
    AppDriver driver;
    MainActivity main;
    ScheduleVisit visit;

    RecordingWebView web() {
        // Shadow.extract returns the RecordingWebView because this class's @Config registers it as
        // WebView's shadow.
        return Shadow.extract(visit.webView);
    }

    /** The host taps + on the INVITED tab; the form page loads. */
    void openForm() throws Exception {
        // The driver is pointed at the main screen on every call, because tests call openForm
        // again after closing an earlier form with back.
        driver.current = main;
        main.fab.performClick();
        visit = (ScheduleVisit) driver.follow(10000);
        // The form counts as loaded once loadData has been called. The scripts sent later through
        // loadUrl do not set this value.
        assertTrue(driver.waitFor(() -> web().getLastLoadData() != null, 10000));
    }

    /** What the page's script calls on the app's bridge "android". */
    void page(String method, String... args) throws Exception {
        Object bridge = web().getJavascriptInterface("android");
        // Every bridge method the page calls takes only strings, so the parameter types are all
        // String and getMethod finds the overload by name and argument count.
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        // setAccessible lets the call through even when the bridge's class is not public, which
        // reflection would otherwise refuse.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        // Idling lets the work the bridge posts run before the caller checks anything.
        driver.idle();
    }

    String lastScript() {
        // Returns an empty string while nothing has been sent, so startsWith checks inside waitFor
        // keep waiting instead of failing.
        return web().scripts.isEmpty() ? "" : web().scripts.get(web().scripts.size() - 1);
    }

    /** The date picker, then the 24-hour time picker, answered with Yes. */
    void pick(Calendar day, int hour, int minute) {
        // The date picker must be the latest dialog, opened by the bridge call just before this
        // helper.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Yes on the date opens the time picker, which is waited for before it is used.
        driver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog, 10000);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(time).getIs24HourView());
        time.updateTime(hour, minute);
        assertEquals("Yes", time.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The script count before Yes. The wait below ends only when the app sends a new script,
        // the one that sets or clears the field.
        int sent = web().scripts.size();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.waitFor(() -> web().scripts.size() > sent, 10000);
    }

    static String decode(String base64) {
        // The page reaches the WebView base64-encoded. Decoding with DEFAULT flags and UTF-8 gives
        // the HTML for the content checks.
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    boolean shows(String text) {
        return driver.waitFor(() -> AppDriver.texts(visit).contains(text), 10000);
    }

    void start() throws Exception {
        // Signs a host in and opens MainActivity on the INVITED tab, using ScheduleFragmentTest's
        // helpers.
        driver = ScheduleFragmentTest.signedIn();
        main = ScheduleFragmentTest.openInvitedTab(driver);
    }

    @Test
    public void cachedAndFreshFormBothReachTheWebViewAsTheServersBase64() throws Exception {
        start();
        // no cached form yet: the fresh page is shown, and cached
        openForm();
        // data is the base64 text exactly as the WebView received it, not the decoded page.
        String fresh = web().getLastLoadData().data;
        assertEquals("base64", web().getLastLoadData().encoding);
        assertTrue(decode(fresh).contains("<title>Schedule a visit</title>"));
        assertTrue(decode(fresh).contains("android.performClick("));
        // The cache is a file named schedule_ui in the app's private vpic directory, and it holds
        // the same base64 text byte for byte.
        File cache = new File(RuntimeEnvironment.getApplication().getDir("vpic", Context.MODE_PRIVATE), "schedule_ui");
        assertEquals(fresh, new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
        visit.onBackPressed();

        // the server's page changes: the next form shows the cached page at once and caches the new one
        driver.server.hosts.get(ScheduleFragmentTest.HOST).apptype = "house";
        openForm();
        // The second form shows the page cached by the first one straight away.
        assertEquals(fresh, web().getLastLoadData().data);
        assertEquals("base64", web().getLastLoadData().encoding);
        // There are two requests in all, because each opening asks the server again whether or not
        // a cached page exists.
        assertTrue(driver.waitFor(() -> driver.server.requestsTo("invite_form.php").size() == 2, 10000));
        assertTrue(driver.waitFor(() -> !fresh.equals(app.core.AppUtils.readFile(cache)), 10000));
        // the new page must not replace the shown one: a fixed wait
        driver.waitFor(() -> false, 500);
        assertEquals(fresh, web().getLastLoadData().data);
        visit.onBackPressed();

        // The third opening shows the page that the second one cached.
        openForm();
        assertTrue(decode(web().getLastLoadData().data).contains("<title>Invite a guest</title>"));
        // The form request names the signed-in host by uid.
        assertTrue(driver.server.requestsTo("invite_form.php").get(0).contains("uid=" + ScheduleFragmentTest.HOST));
    }

    @Test
    public void theFormGetsItsDatesAndContactAndSubmitStoresTheInvite() throws Exception {
        // Registered before start, so every contacts query the app makes reaches Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        start();
        openForm();
        // No page really loads here, so the finished callback is called by hand. That callback
        // makes the app send init.
        web().getWebViewClient().onPageFinished(visit.webView, "about:blank");
        assertTrue(driver.waitFor(() -> lastScript().startsWith("javascript:init("), 10000));
        // javascript:init( has 16 characters, so index 17 skips the argument's opening quote.
        // Cutting the last two characters removes the closing quote and the parenthesis. A new
        // invite's name is empty.
        assertEquals("", new JSONObject(lastScript().substring(17, lastScript().length() - 2)).getString("name"));

        // Tomorrow's date, so both times meet the rule that a visit starts at least 5 minutes from
        // now.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        // Both bridge routes open the same date picker: calendar directly, and callNative with the
        // name calendar.
        page("calendar", "startdate");
        pick(day, 10, 30);
        // The chosen values reach the page as yyyy-MM-dd HH:mm followed by :00 seconds; for
        // example, 10 and 30 give 10:30:00.
        assertEquals("javascript:setValues('startdate','" + date + " 10:30:00')", lastScript());
        page("callNative", "calendar", "enddate");
        pick(day, 12, 0);
        assertEquals("javascript:setValues('enddate','" + date + " 12:00:00')", lastScript());

        // the contact field: the app explains, ALLOW asks for the permission, then the picker opens
        page("callNative", "contact", "");
        Dialog explain = ShadowDialog.getLatestDialog();
        // The explanation dialog's button with id denyBtn is the one labelled ALLOW.
        Button allow = explain.findViewById(R.id.denyBtn);
        assertEquals("ALLOW", allow.getText().toString());
        allow.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(visit).getLastRequestedPermission();
        assertEquals(4443, asked.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        assertFalse(explain.isShowing());
        // The permission is granted in the shadow before the result is delivered, so the app sees
        // it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The result is delivered with the same request code the app asked with, 4443. The picker
        // is started in response.
        visit.onRequestPermissionsResult(4443, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(visit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picked URI ends in row 5, but Contacts ignores the row and returns its single
        // contact. That contact's id 7 leads to the email.
        shadowOf(visit).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "5")));
        // The apostrophe is escaped with a backslash inside the quoted script argument. The phone
        // keeps digits only, so +91 90000-00005 becomes 919000000005.
        assertTrue(web().scripts.contains("javascript:setValues('name','Neha O\\'Brien')"));
        assertTrue(web().scripts.contains("javascript:setValues('phone','919000000005')"));
        assertTrue(web().scripts.contains("javascript:setValues('email','neha@orange.example')"));

        // SEND INVITE: the page gives the form to the app
        JSONObject form = new JSONObject().put("name", "Neha O'Brien").put("purpose", "Audit")
                .put("mobile", "919000000005").put("address", "Orange LLP").put("email", "neha@orange.example")
                .put("start_date", date + " 10:30:00").put("end_date", date + " 12:00:00");
        // The bridge's performClick takes the whole form as one JSON string. The activity finishes
        // once the server accepts it.
        page("performClick", form.toString());
        assertTrue(driver.waitFor(visit::isFinishing, 10000));
        // The server now holds exactly one invite, and this is it.
        Invite invite = driver.server.invites.values().iterator().next();
        assertEquals("Invite sent to Neha O'Brien, invite code " + invite.sid, ShadowToast.getTextOfLatestToast());
        // The server's invite keeps ten digits: the leading 91 of 919000000005 is gone.
        assertEquals("9000000005", invite.mobile);
        assertEquals(date + " 12:00:00", invite.end);
        assertEquals("neha@orange.example", invite.email);
        // The local database is opened with the device key, and the meeting row is found by the
        // server's txid.
        try (Cursor c = ScheduleFragmentTest.db().getReadableDatabase(app.core.ui.AppUtils.getInstance().getDeviceKey())
                .rawQuery("select type, sid, phone, dateTime, extra from meetings where txid=?", new String[]{invite.txid})) {
            assertTrue(c.moveToFirst());
            assertEquals("pending", c.getString(0));
            assertEquals(invite.sid, c.getString(1));
            assertEquals("9000000005", c.getString(2));
            // dateTime holds the invite's date in string form, and extra holds the submitted form
            // as JSON.
            assertEquals(String.valueOf(invite.date), c.getString(3));
            assertEquals("Orange LLP", new JSONObject(c.getString(4)).getString("address"));
        }
    }

    @Test
    public void reScheduleGivesTheFormAStoredNameWithAnApostrophe() throws Exception {
        start();
        // the host opened the form before: the page is cached
        openForm();
        visit.onBackPressed();
        JSONObject form = new JSONObject().put("name", "Neha O'Brien").put("purpose", "Audit")
                .put("mobile", "9000000005").put("address", "Orange LLP").put("email", "neha@orange.example")
                .put("start_date", "2026-01-05 10:30:00").put("end_date", "2026-01-05 12:00:00");
        // A completed meeting under txid TX42 whose stored form has an apostrophe in the name.
        ScheduleFragmentTest.db().insertMeeting("Neha O'Brien", "Orange LLP", "", "completed", "481516", "9000000005",
                "Audit", String.valueOf(System.currentTimeMillis()), form.toString(), "TX42");
        // The reschedule form is opened for that meeting, found by its txid.
        visit = (ScheduleVisit) driver.open(new Intent(RuntimeEnvironment.getApplication(), ScheduleVisit.class)
                .putExtra("txid", "TX42").putExtra("isreschedule", true));
        assertTrue(driver.waitFor(() -> web().getLastLoadData() != null, 10000));
        web().getWebViewClient().onPageFinished(visit.webView, "about:blank");
        assertTrue(driver.waitFor(() -> lastScript().startsWith("javascript:init("), 10000));
        // the page's script reads the argument as one string literal: the stored form, dates cleared
        JSONTokener literal = new JSONTokener(lastScript().substring("javascript:init(".length(), lastScript().length() - 1));
        // nextValue reads the quoted argument as one string and undoes its escapes. It must equal
        // the stored form with both dates emptied. more() being false shows that the apostrophe
        // did not end the literal early and leave text behind.
        assertEquals(form.put("start_date", "").put("end_date", "").toString(), literal.nextValue());
        assertFalse(literal.more());
    }

    @Test
    public void pastOrInvertedTimesAreClearedAndAnIncompleteOrRefusedFormStaysOpen() throws Exception {
        start();
        openForm();
        Calendar today = Calendar.getInstance();
        page("calendar", "startdate");
        // Midnight today is already past, so the start field is cleared.
        pick(today, 0, 0);
        assertEquals("javascript:setValues('startdate','')", lastScript());
        assertTrue(shows("Visit time must be 5 min from current time !"));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
        page("calendar", "startdate");
        pick(day, 10, 30);
        page("calendar", "enddate");
        // 09:00 is before the 10:30 start, so the end field is cleared.
        pick(day, 9, 0);
        assertEquals("javascript:setValues('enddate','')", lastScript());
        assertTrue(shows("End time must be more than start !"));

        JSONObject form = new JSONObject().put("name", "Neha").put("purpose", "Audit").put("mobile", "9000000005")
                .put("address", "Orange LLP").put("email", "").put("start_date", "").put("end_date", "");
        // The checks run in order: the empty start date is reported first, even though the end
        // date is empty as well.
        page("performClick", form.toString());
        assertTrue(shows("Meeting start date is empty !"));
        // With a start date set but no name, the name check is the one reported.
        page("performClick", form.put("start_date", date + " 10:30:00").put("name", "").toString());
        assertTrue(shows("Name is missing"));
        // the server no longer knows the host: it refuses the invite
        driver.server.hosts.clear();
        page("performClick", form.put("name", "Neha").toString());
        assertTrue(shows("Unknown host"));
        assertFalse(visit.isFinishing());
        assertTrue(driver.server.invites.isEmpty());
        // No toast appears, since the success toast only follows an accepted invite.
        assertNull(ShadowToast.getTextOfLatestToast());
        // Only the last submit reached schedule.php. The two incomplete forms were refused inside
        // the app without a request.
        assertEquals(1, driver.server.requestsTo("schedule.php").size());
    }
}
