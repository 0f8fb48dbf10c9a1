/*
 * Drives the app's sign-in from the launcher under Robolectric, through AppDriver and its server.
 * It also holds the static helpers the other test classes reuse: prefs reads the settings
 * preferences, type fills a field, nextStarted and shows wait on what an activity starts or shows,
 * and restartPastTheMainScreen starts the app again in a fresh driver. A sign-in calls openLogin,
 * then confirmNumber, then enterPasscode once the passcode field appears, in that order, because
 * each step appears only after the server answers the one before. The tests check where the reply
 * leads and what it leaves in preferences, the local user table and the server's request log.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.core.ui.AppUtils;
import standin.server.StandInServer.Host;

/** Sign in from the splash: the number, its confirmation, the passcode, and what the reply leaves behind. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The host's number, without the +91 that the confirmation dialog puts in front of it.
     */
    static final String MOBILE = "9876543210";

    /**
     * The app's preferences file named settings, which the tests read directly.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** The launcher's route on a fresh install: the splash opens SignupActivity in login mode. */
    static SignupActivity openLogin(AppDriver driver) throws Exception {
        // On a fresh install the launcher opens the splash, which then starts SignupActivity.
        assertTrue(driver.launch() instanceof AppstartActivity);
        SignupActivity signup = (SignupActivity) driver.follow(10000);
        assertEquals("login", signup.getIntent().getStringExtra("REG_TYPE"));
        return signup;
    }

    /**
     * Replaces the text of the EditText with the given id. Other test classes import this helper.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the number, taps NEXT and answers the "is it correct?" dialog with YES. */
    static void confirmNumber(AppDriver driver, SignupActivity signup, String mobile) {
        type(signup, R.id.mobileNumber, mobile);
        signup.findViewById(R.id.signupBtn).performClick();
        driver.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog shows the number with a +91 prefix, so 9876543210 reads +91 9876543210.
        assertEquals("is it correct? +91 " + mobile, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void enterPasscode(SignupActivity signup, String pin) {
        type(signup, R.id.passCode, pin);
        signup.findViewById(R.id.signupBtn).performClick();
    }

    /** The whole sign-in of a host the server knows; gives the activity the app opens next. */
    static Activity signIn(AppDriver driver, String mobile, String pin) throws Exception {
        SignupActivity signup = openLogin(driver);
        // For a known host, the server's reply to the confirmed number brings up the passcode
        // field.
        confirmNumber(driver, signup, mobile);
        assertTrue(driver.waitFor(() -> signup.passcodeInput.getVisibility() == View.VISIBLE, 10000));
        enterPasscode(signup, pin);
        // Returns the SignupActivity itself; callers read what it starts with nextStarted.
        return signup;
    }

    /** The next of the app's activities that this one starts (a system screen, such as a permission request, skipped). */
    static Intent nextStarted(AppDriver driver, Activity activity) {
        // A one-element array, because a lambda can only assign into a holder that is effectively
        // final.
        Intent[] next = new Intent[1];
        // Each try takes one intent off the shadow's queue. Intents without a component are
        // dropped and the wait continues until an app activity's intent arrives. The result is
        // null if the queue stays empty for 10000 ms.
        driver.waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null && next[0].getComponent() != null, 10000);
        return next[0];
    }

    static boolean shows(AppDriver driver, Activity activity, String text) {
        // Waits up to 10000 ms for the text to appear among the activity's texts, and returns
        // false if it never does.
        return driver.waitFor(() -> AppDriver.texts(activity).contains(text), 10000);
    }

    /** The app started again in a new process from the launcher, the server still knowing the host: the screen the main screen hands over to. */
    static Activity restartPastTheMainScreen(Host host) throws Exception {
        // A new driver brings a fresh app and server. The host is added under its number so the
        // new server still knows it.
        AppDriver driver = new AppDriver();
        driver.server.hosts.put(host.mobile, host);
        driver.launch();
        // The launch leads to MainActivity, which starts the returned screen and finishes.
        Activity main = driver.follow(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity next = driver.follow(10000);
        assertTrue(main.isFinishing());
        return next;
    }

    @Test
    public void signInStoresTheHostAndOpensTheProfile() throws Exception {
        AppDriver driver = new AppDriver();
        Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        // A house app type and an empty custom app list, both of which are expected back in
        // preferences.
        host.apptype = "house";
        host.customApp = "[]";

        Activity signup = signIn(driver, MOBILE, "4321");
        Intent profile = nextStarted(driver, signup);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Asha Rao", profile.getStringExtra("hostName"));
        assertEquals(MOBILE, profile.getStringExtra("hostMobile"));
        assertTrue(signup.isFinishing());

        // The first login.php request checks the number.
        assertTrue(driver.server.requestsTo("login.php").get(0).contains("type=check"));
        // the passcode travels in the body, out of the address that servers and proxies log
        assertTrue(driver.server.requestsTo("login.php").stream().noneMatch(r -> r.contains("pin=4321")));
        // the splash asked for the labels of the stored app type (none yet: company)
        assertTrue(driver.server.requestsTo("apptype.php").get(0).contains("type=company"));
        // The labels are stored asynchronously after the splash's apptype.php request, so the test
        // waits for the stored JSON.
        assertTrue(driver.waitFor(() -> prefs().getString("apptypevalues", "").contains("\"schedule_title\":\"Schedule a visit\""), 10000));
        SharedPreferences prefs = prefs();
        assertEquals(MOBILE, prefs.getString("USER_MOBILE", ""));
        // The server's key is stored twice, once as auth and once as dkey.
        assertEquals(host.key, prefs.getString("auth", ""));
        assertEquals(host.key, prefs.getString("dkey", ""));
        assertEquals("true", prefs.getString("login", ""));
        assertEquals("house", prefs.getString("apptype", ""));
        assertEquals("[]", prefs.getString("custom_app", ""));
        assertEquals(host.kioskid, prefs.getString("kioskid", ""));
        // The signed-in host is row 1 of the local user table, holding the number, name and
        // passcode.
        try (Cursor user = AppUtils.getInstance().getDatabase(signup).getUserById(1)) {
            assertTrue(user.moveToFirst());
            assertEquals(MOBILE, user.getString(user.getColumnIndex("user_mobile")));
            assertEquals("Asha Rao", user.getString(user.getColumnIndex("user_name")));
            assertEquals("4321", user.getString(user.getColumnIndex("passcode")));
        }
    }

    @Test
    public void aBlockedHostGoesToTheBlockedScreenAndAnUnknownNumberToRegistration() throws Exception {
        AppDriver driver = new AppDriver();
        Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        // The server reports this host as blocked.
        host.blockstatus = "true";
        Activity signup = signIn(driver, MOBILE, "4321");
        assertEquals(ActivityBlocked.class.getName(), nextStarted(driver, signup).getComponent().getClassName());
        assertEquals("true", prefs().getString("blockstatus", ""));

        // NO keeps the number for editing and sends nothing
        driver = new AppDriver();
        SignupActivity other = (SignupActivity) driver.open(
                new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("REG_TYPE", "login"));
        type(other, R.id.mobileNumber, "9000000001");
        other.findViewById(R.id.signupBtn).performClick();
        driver.idle();
        // Answers NO on the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A fixed 300 ms wait, so any request that was sent would have arrived before the check.
        driver.waitFor(() -> false, 300);
        assertTrue(driver.server.requestsTo("login.php").isEmpty());

        // Confirmed this time, the unknown number switches the form to mode R on step 2 and asks
        // for the name. The number field is hidden.
        confirmNumber(driver, other, "9000000001");
        assertTrue(driver.waitFor(() -> other.userNameInput.getVisibility() == View.VISIBLE, 10000));
        assertEquals("R", other.regType);
        assertEquals(2, other.step);
        assertEquals(View.INVISIBLE, other.mobileInput.getVisibility());

        // the blocked host's app, started again, keeps to the blocked screen
        Activity after = restartPastTheMainScreen(host);
        assertTrue(String.valueOf(after), after instanceof ActivityBlocked);
    }

    @Test
    public void aWrongPasscodeCanBeTriedAgain() throws Exception {
        AppDriver driver = new AppDriver();
        driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        SignupActivity signup = openLogin(driver);
        confirmNumber(driver, signup, MOBILE);
        assertTrue(driver.waitFor(() -> signup.passcodeInput.getVisibility() == View.VISIBLE, 10000));

        enterPasscode(signup, "1111");
        // The refusal clears the passcode field and keeps the form open, so another passcode can
        // be tried without confirming the number again.
        assertTrue(shows(driver, signup, "Wrong Passcode"));
        assertEquals("", signup.passcodeInput.getText().toString());
        assertEquals(View.VISIBLE, signup.passcodeInput.getVisibility());
        assertFalse(signup.isFinishing());

        enterPasscode(signup, "4321");
        assertEquals(ProfileActivity.class.getName(), nextStarted(driver, signup).getComponent().getClassName());
    }

    @Test
    public void forgotPasscodeSendsAnOtpAndHidesTheLinkAfterTwo() throws Exception {
        AppDriver driver = new AppDriver();
        Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        SignupActivity signup = openLogin(driver);
        confirmNumber(driver, signup, MOBILE);
        View forgot = signup.findViewById(R.id.forgotPasscodeText);
        assertTrue(driver.waitFor(() -> forgot.getVisibility() == View.VISIBLE, 10000));

        // The first tap sends one OTP and leaves the link visible.
        forgot.performClick();
        assertTrue(shows(driver, signup, "OTP has been sent"));
        assertEquals(1, host.otpSent);
        assertEquals(View.VISIBLE, forgot.getVisibility());

        forgot.performClick();
        // After the second OTP the link is hidden, so the link cannot request a third one.
        assertTrue(driver.waitFor(() -> host.otpSent == 2 && forgot.getVisibility() == View.INVISIBLE, 10000));
        assertTrue(driver.server.requestsTo("login.php").stream().anyMatch(r -> r.contains("type=forgot")));
    }
}
