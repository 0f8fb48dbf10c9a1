/*
 * Robolectric tests of the main screen that a signed-in host lands on: its tab bar, the toolbar
 * face and name, the quick-profile sheet opened from the face, the floating button, and how
 * notifications and saved tab settings shape the screen. Each test builds a fresh AppDriver whose
 * server knows one host. signedIn writes the user row and preferences before launching, so the
 * launcher routes to MainActivity. The tests then act on views and read results through
 * Robolectric shadows: broadcasts sent, activities started, dialogs and notifications, plus the
 * database row and preferences the app writes back. Server results arrive asynchronously, so those
 * checks go through driver.waitFor instead of asserting at once.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.core.ui.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The host's mobile number. It keys the server's host record, the database row, the
     * USER_MOBILE preference and the md5-named files the tests look for.
     */
    private static final String MOBILE = "9876501234";
    /**
     * Robolectric's application. The database, the preferences and every shadow the tests read are
     * reached through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** A host signed in as SignupTask leaves it (user row 1, the login preferences), then the launcher. */
    private MainActivity signedIn(AppDriver driver, String customApp) throws Exception {
        // Registered on the driver's server first, because the row and preferences below copy its
        // name, company, pin and kioskid. Later requests about MOBILE are answered from this
        // record.
        StandInServer.Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme Works", "4321");
        // The current time is passed as a decimal string, like every other field given to
        // insertUser here.
        AppUtils.getInstance().getDatabase(context).insertUser(host.name, "", MOBILE, host.company, "", "", host.pin,
                "" + System.currentTimeMillis(), "", "0", "false", "", "false", host.kioskid, "true");
        // commit writes synchronously, so the launcher reads login, USER_MOBILE, custom_app and
        // kioskid as set. An empty customApp gives the default tabs; a JSON tab list replaces
        // them.
        AppUtils.getInstance().prefs.edit().putString("USER_MOBILE", MOBILE).putString("login", "true")
                .putString("custom_app", customApp).putString("kioskid", host.kioskid).commit();
        driver.launch();
        // Follows the activities the launcher starts, with a limit of 10000. If the screen reached
        // is not MainActivity, the assertion message names it.
        Activity main = driver.follow(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** The code SecureCodeCallback stores in user row 1. */
    private String storedCode() {
        // Returns the user_uiai column of user row 1, or null when no such row exists. The finally
        // block closes the cursor on both paths.
        Cursor user = AppUtils.getInstance().getDatabase(context).getUserById(1);
        try {
            return user.moveToFirst() ? user.getString(user.getColumnIndex("user_uiai")) : null;
        } finally {
            user.close();
        }
    }

    /**
     * Actions of every broadcast the application has sent so far, in the order shadowOf reports
     * them. The tests read the last element as the newest refresh.
     */
    private List<String> broadcastActions() {
        List<String> actions = new java.util.ArrayList<>();
        for (Intent i : shadowOf(context).getBroadcastIntents()) {
            actions.add(i.getAction());
        }
        return actions;
    }

    @Test
    public void signedInHostGetsTheDefaultTabsItsNameAndEachTabsRefresh() throws Exception {
        AppDriver driver = new AppDriver();
        // the host's photo as the app keeps it (under md5 of the mobile)
        app.core.AppUtils.savePng(context, Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888), app.core.AppUtils.md5(MOBILE));
        // An empty custom_app keeps the five default tabs.
        MainActivity main = signedIn(driver, "");
        ImageView face = main.findViewById(R.id.user_face);
        // The face must come from the PNG saved above, not from the gray placeholder resource.
        assertTrue(shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.ic_gray_face);

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Expected order of the default tabs: tab i must carry names[i].
        String[] names = {"WALL", "VISITORS", "INVITED", "INBOX", "COMMUNITY"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], tabs.getTabAt(i).getText().toString());
        }
        ViewPager pager = main.findViewById(R.id.container);
        // The adapter must hold one page per tab, so that selecting tab i can move the pager to
        // page i.
        assertEquals(5, pager.getAdapter().getCount());
        assertTrue(AppDriver.texts(main).contains("Asha Rao"));

        // Each selection sends one broadcast, and the newest action is checked after each select.
        // VISITORS (1) sends REFRESH and hides the button, INVITED (2) sends
        // SCHEDULED_VISIT_REFRESH and shows it, and INBOX (3) sends REFRESH_NOTIFICATION.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("REFRESH", broadcastActions().get(broadcastActions().size() - 1));
        assertEquals(View.INVISIBLE, main.fab.getVisibility());
        tabs.getTabAt(2).select();
        assertEquals("SCHEDULED_VISIT_REFRESH", broadcastActions().get(broadcastActions().size() - 1));
        assertEquals(View.VISIBLE, main.fab.getVisibility());
        tabs.getTabAt(3).select();
        assertEquals("REFRESH_NOTIFICATION", broadcastActions().get(broadcastActions().size() - 1));
        // The pager follows the tab bar, here to page 3.
        assertEquals(3, pager.getCurrentItem());
    }

    @Test
    public void quickProfileShowsTheStoredCodeThenRegistersANewOneWithItsQr() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity main = signedIn(driver, "");
        // Written after launch, so the sheet first shows this code from the preferences, before
        // the server's answer arrives.
        AppUtils.getInstance().prefs.edit().putString("security_code", "111222").commit();

        // Tapping the toolbar face opens the quick-profile bottom sheet, which is the newest
        // dialog Robolectric recorded.
        main.findViewById(R.id.user_face).performClick();
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        TextView code = sheet.findViewById(R.id.securitycode);
        // Checked at once, before the server's new code can replace it.
        assertEquals("111222", code.getText().toString());

        StandInServer.Host host = driver.server.host(MOBILE);
        // Passes only when the server has registered a six-digit code, and that same code is on
        // the visible field and in security_code in place of 111222.
        assertTrue(driver.waitFor(() -> host.securityCode.length() == 6 && code.getVisibility() == View.VISIBLE
                && code.getText().toString().equals(host.securityCode)
                && host.securityCode.equals(AppUtils.getInstance().prefs.getString("security_code", "")), 10000));
        // Once the code arrives, the QR shows as a bitmap and the progress bar is hidden.
        assertTrue(((ImageView) sheet.findViewById(R.id.qrcode)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, sheet.findViewById(R.id.progressBar).getVisibility());
        // The database write can land after the preference, so it gets its own wait on user_uiai
        // of row 1.
        assertTrue(driver.waitFor(() -> host.securityCode.equals(storedCode()), 10000));
        // the QR the sheet shows next time, under the name the listener looks for
        assertTrue(app.core.AppUtils.hasCachedFile(context, app.core.AppUtils.md5(MOBILE + "_qr")));
    }

    @Test
    public void quickProfileSaysWhenTheCodeCannotBeMadeOrTheDeviceIsOffline() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity main = signedIn(driver, "");

        // the server no longer knows the host: no code is registered, the error shows
        driver.server.hosts.clear();
        main.findViewById(R.id.user_face).performClick();
        assertTrue(driver.waitFor(() -> AppDriver.texts(main).contains("Error getting secure code, try again !"), 10000));
        // No code was stored earlier in this test, so the refusal leaves the preference empty.
        assertEquals("", AppUtils.getInstance().prefs.getString("security_code", ""));

        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.user_face).performClick();
        // idle lets the click's work finish before the texts are read. Offline, the sheet does not
        // stay showing, and only the mobile-data message appears.
        driver.idle();
        assertTrue(AppDriver.texts(main).contains("Please activate mobile data"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    /** The button's art carries a word: marks of another colour on its plain circle. */
    private static boolean carriesAWord(View button) {
        // Requires the background to be a BitmapDrawable; the cast throws otherwise.
        Bitmap drawn = ((BitmapDrawable) button.getBackground()).getBitmap();
        // The reference colour is sampled at the horizontal centre, one eighth of the way down,
        // and is taken as the plain circle's colour.
        int circle = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 8), marks = 0;
        for (int x = 0; x < drawn.getWidth(); x++) {
            for (int y = 0; y < drawn.getHeight(); y++) {
                int c = drawn.getPixel(x, y);
                // A pixel counts only when its alpha byte is 0xff (fully opaque) and its colour
                // differs from the sample. Transparent corners therefore never count.
                marks += c >>> 24 == 0xff && c != circle ? 1 : 0;
            }
        }
        // More than one pixel in 50 must be marks: a 100 by 100 bitmap needs more than 200 of
        // them.
        return marks > drawn.getWidth() * drawn.getHeight() / 50;
    }

    @Test
    public void theButtonOpensSubscribeOnTheInboxAndTheInviteFormOnTheInvitedTab() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity main = signedIn(driver, "");
        TabLayout tabs = main.findViewById(R.id.tabs);

        // On INBOX the button must carry a word and start Subscribe.
        tabs.getTabAt(3).select();
        assertTrue(carriesAWord(main.fab));
        main.fab.performClick();
        // Started intents are queued on the shadow, so each click's intent is taken before the
        // next click.
        Intent subscribe = shadowOf(main).getNextStartedActivity();
        assertEquals(Subscribe.class.getName(), subscribe.getComponent().getClassName());
        // userkey carries MOBILE encoded; the server's unb64 turns it back for the comparison.
        assertEquals(MOBILE, StandInServer.unb64(subscribe.getStringExtra("userkey")));

        // On INVITED the button starts ScheduleVisit with the invite form's url.
        tabs.getTabAt(2).select();
        assertTrue(carriesAWord(main.fab));
        main.fab.performClick();
        Intent schedule = shadowOf(main).getNextStartedActivity();
        assertEquals(ScheduleVisit.class.getName(), schedule.getComponent().getClassName());
        android.net.Uri url = android.net.Uri.parse(schedule.getStringExtra("url"));
        // The query is cleared before comparing, so only the form's address is fixed. uid and
        // ostype are then checked one by one.
        assertEquals("https://app-server.example/api/v1/invite_form.php", url.buildUpon().clearQuery().build().toString());
        assertEquals(MOBILE, url.getQueryParameter("uid"));
        assertEquals("android", url.getQueryParameter("ostype"));
    }

    @Test
    public void aNotificationOpensTheMainScreenOnTheTabItNames() throws Exception {
        AppDriver driver = new AppDriver();
        // Only the sign-in matters here; the screen that counts is the one the notification opens.
        signedIn(driver, "");
        // a scheduled guest arrived: the notification opens the INVITED tab (type 2)
        app.core.AppUtils.showNotification("Guest arrived", "Ravi is at the gate", "", "scheduled", "guest", context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The newest notification's tap intent is read from its PendingIntent and opened as if the
        // notification were tapped.
        Intent tap = shadowOf(shown.get(shown.size() - 1).contentIntent).getSavedIntent();
        MainActivity main = (MainActivity) driver.open(tap);
        // Both the tab bar and the pager must be on position 2.
        assertEquals(2, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void customTabsReplaceTheDefaultsAndNoSignedInHostGoesToSignIn() throws Exception {
        AppDriver driver = new AppDriver();
        // Two custom tabs, each given as a name and an id.
        MainActivity main = signedIn(driver, "{\"tabs\":[{\"name\":\"GUESTS\",\"id\":\"VisitorsTab\"},"
                + "{\"name\":\"MAIL\",\"id\":\"NotificationTab\"}]}");
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("MAIL", tabs.getTabAt(1).getText().toString());
        // Two tabs must lay out in fixed mode, and the pager must hold exactly two pages.
        assertEquals(TabLayout.MODE_FIXED, tabs.getTabMode());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getAdapter().getCount());
        tabs.getTabAt(1).select();
        // The second tab, with id NotificationTab, shows the floating button.
        assertEquals(View.VISIBLE, main.fab.getVisibility());

        // Signed out through the login preference, a new MainActivity starts SignupActivity with
        // REG_TYPE login instead of showing its tabs.
        AppUtils.getInstance().prefs.edit().putString("login", "false").commit();
        Activity again = driver.open(new Intent(context, MainActivity.class));
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("REG_TYPE"));
    }
}
