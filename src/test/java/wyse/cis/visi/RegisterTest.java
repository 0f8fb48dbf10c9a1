/*
 * Drives RegisterActivity and SignupActivity under Robolectric through AppDriver and its server,
 * and reuses the typing, preference and start-watching helpers of SignInTest. upToAccountKey taps
 * the chooser's SIGN UP and then sends the number, a refused name, an accepted name and the
 * account key, so each registration test starts from checkacid.php's answer. A step moves on
 * either through next, which uses the form's NEXT button, or through pick, which uses a dialog
 * spinner. The tests then check the intent the app starts next, the host record the server kept,
 * the stored preferences and the local user table.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wyse.cis.visi.SignInTest.nextStarted;
import static wyse.cis.visi.SignInTest.prefs;
import static wyse.cis.visi.SignInTest.shows;
import static wyse.cis.visi.SignInTest.type;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.ui.AppUtils;
import standin.server.StandInServer.Host;

/** Registration: number, name, account key, the organisation's choices, passcode; and RegisterActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    /**
     * The host's ten-digit number; after registration the server's record is looked up by it with
     * driver.server.host.
     */
    static final String MOBILE = "9123456780";

    private static Activity register(AppDriver driver) throws Exception {
        return driver.open(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
    }

    /**
     * Searches the view tree depth first for a Button whose text equals the label exactly, case
     * included. It returns the first match in child order, or null when no button matches.
     */
    private static View button(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * One step of the signup form: fill the field, tap the single NEXT button, then idle the
     * driver so the request and its reply are handled before the caller asserts.
     */
    private static void next(AppDriver driver, SignupActivity signup, int field, String text) {
        type(signup, field, text);
        signup.findViewById(R.id.signupBtn).performClick();
        driver.idle();
    }

    /** From RegisterActivity's SIGN UP: number, name and account key, up to checkacid.php's answer. */
    private static SignupActivity upToAccountKey(AppDriver driver, String key) throws Exception {
        Activity chooser = register(driver);
        button(chooser.getWindow().getDecorView(), "SIGN UP").performClick();
        // follow waits up to 10000 ms for the activity the chooser started.
        SignupActivity signup = (SignupActivity) driver.follow(10000);
        next(driver, signup, R.id.mobileNumber, MOBILE);
        // In register mode a number leads straight to the name field, with no confirmation dialog
        // as in login mode.
        assertEquals(View.VISIBLE, signup.userNameInput.getVisibility());
        // A two-letter name is tried first to show that the form refuses it and stays on step 2.
        // The full name then moves the form on to the account key.
        next(driver, signup, R.id.userName, "Al");
        assertEquals(2, signup.step);
        next(driver, signup, R.id.userName, "Ravi Kumar");
        assertEquals("ACCOUNT KEY", signup.companyInput.getHint().toString());
        // The key is the last thing sent. Its reply either opens the organisation dialog or shows
        // an error, and callers wait for that reply.
        next(driver, signup, R.id.companyText, key);
        return signup;
    }

    /**
     * Chooses a position in one of the organisation dialog's spinners, once the spinner has been
     * filled and made visible.
     */
    private static void pick(AppDriver driver, Dialog dialog, int spinner, int position) {
        Spinner s = dialog.findViewById(spinner);
        assertTrue(driver.waitFor(() -> s.getVisibility() == View.VISIBLE, 10000));
        s.setSelection(position);
        // the spinner tells its listener after its next layout
        driver.waitFor(() -> !s.isLayoutRequested(), 10000);
    }

    @Test
    public void registerIntoAnOrganisationStoresTheHostAndOpensTheProfile() throws Exception {
        AppDriver driver = new AppDriver();
        // Two buildings with one house each, and two user types. In every spinner the items start
        // at position 1, so building position 2 is b2 and house position 1 under it is h2.
        driver.server.addOrganisation("ACME01", "Acme Towers", "house", false)
                .addBuilding("b1", "Tower A").addBuilding("b2", "Tower B")
                .addHouse("h1", "A-101", "b1").addHouse("h2", "B-201", "b2")
                .addUserType("u1", "Owner").addUserType("u2", "Tenant");
        SignupActivity signup = upToAccountKey(driver, "ACME01");

        // The account key's reply opens the dialog asynchronously, so the test waits up to 10000
        // ms for it.
        assertTrue(driver.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Acme Towers", ((TextView) dialog.findViewById(R.id.orgname)).getText().toString());
        // a house picked in one building, then another building: the house is asked afresh
        pick(driver, dialog, R.id.dept_name, 1);
        pick(driver, dialog, R.id.sub_dept, 1);
        pick(driver, dialog, R.id.dept_name, 2);
        // Tower B holds a single house, yet the house spinner has two entries: some entry at
        // position 0 and the house at position 1. The selection is back at 0 instead of keeping
        // the earlier pick.
        assertEquals(2, ((Spinner) dialog.findViewById(R.id.sub_dept)).getAdapter().getCount());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.sub_dept)).getSelectedItemPosition());
        pick(driver, dialog, R.id.sub_dept, 1);
        // proceed before a user type is chosen is refused
        dialog.findViewById(R.id.proceedbtn).performClick();
        assertEquals("Select user type", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Position 2 of the user type spinner is the second type, u2.
        pick(driver, dialog, R.id.usertype, 2);
        dialog.findViewById(R.id.proceedbtn).performClick();
        driver.idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, signup.passcodeInput.getVisibility());
        assertEquals("SET PASSCODE", signup.passcodeInput.getHint().toString());

        next(driver, signup, R.id.passCode, "5678");
        // nextStarted skips started intents that have no component, so the intent checked here is
        // the app's own next screen.
        Intent profile = nextStarted(driver, signup);
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("Ravi Kumar", profile.getStringExtra("hostName"));
        assertEquals("B-201", profile.getStringExtra("hostCompany"));

        // The server's record matches the chosen positions: building 2 gave b2, house 1 gave h2,
        // user type 2 gave u2, and the house's label B-201 became the company.
        Host host = driver.server.host(MOBILE);
        assertEquals("Ravi Kumar", host.name);
        assertEquals("5678", host.pin);
        assertEquals("ACME01", host.accountId);
        assertEquals("b2", host.deptId);
        assertEquals("h2", host.houseId);
        assertEquals("u2", host.userType);
        assertEquals("B-201", host.company);
        // The device key the server issued is stored under dkey.
        assertEquals(host.key, prefs().getString("dkey", ""));
        assertEquals("house", prefs().getString("apptype", ""));
        assertEquals("ACME01", prefs().getString("acid", ""));
        assertEquals(MOBILE, prefs().getString("USER_MOBILE", ""));
        assertEquals("true", prefs().getString("login", ""));
        assertEquals("house", AppUtils.getInstance().appType);
        // Registration leaves exactly one row in the local user table.
        assertEquals(1, AppUtils.getInstance().getDatabase(signup).countRows("user"));
    }

    @Test
    public void anUnknownKeyIsRefusedAndAnAccountAwaitingApprovalIsBlocked() throws Exception {
        AppDriver driver = new AppDriver();
        // A company-type organisation whose last flag is true. The join below ends on the blocked
        // screen.
        driver.server.addOrganisation("PLAIN1", "Plain Co", "company", true);
        SignupActivity signup = upToAccountKey(driver, "NOPE99");
        assertTrue(shows(driver, signup, "Unknown account key"));
        // After the unknown key the form stays on step 3, so a corrected key can be sent from the
        // same field.
        assertEquals(3, signup.step);

        // an organisation without houses (type "0") goes straight to the passcode
        next(driver, signup, R.id.companyText, "PLAIN1");
        assertTrue(driver.waitFor(() -> signup.passcodeInput.getVisibility() == View.VISIBLE, 10000));
        assertEquals("company", signup.userType);
        // a passcode under 4 digits is not sent
        next(driver, signup, R.id.passCode, "12");
        // A fixed 300 ms wait, so that any request that was sent would have reached the server
        // before the check.
        driver.waitFor(() -> false, 300);
        assertTrue(driver.server.requestsTo("reguser.php").isEmpty());

        next(driver, signup, R.id.passCode, "5678");
        Intent blocked = nextStarted(driver, signup);
        assertEquals(ActivityBlocked.class.getName(), blocked.getComponent().getClassName());
        assertEquals("Your request to join Plain Co is waiting for approval.", blocked.getStringExtra("text"));
        assertEquals("true", prefs().getString("blockstatus", ""));
        // restarted before the approval, the app keeps the host on the blocked screen
        Activity after = SignInTest.restartPastTheMainScreen(driver.server.host(MOBILE));
        assertTrue(String.valueOf(after), after instanceof ActivityBlocked);
    }

    @Test
    public void theRegisterScreensButtonsOpenSignupInTheirModes() throws Exception {
        AppDriver driver = new AppDriver();
        // Each case pairs a button label with the REG_TYPE extra that the started SignupActivity
        // intent must carry.
        String[][] cases = {{"LOGIN", "login"}, {"SIGN UP", "R"}, {"GO", "A"}};
        for (String[] c : cases) {
            // A fresh chooser is opened each round, because the previous one finishes when any of
            // its buttons is tapped.
            Activity chooser = register(driver);
            button(chooser.getWindow().getDecorView(), c[0]).performClick();
            // peek reads the started intent without taking it off the shadow's queue.
            Intent started = shadowOf(chooser).peekNextStartedActivity();
            assertEquals(c[1], started.getStringExtra("REG_TYPE"));
            assertTrue(chooser.isFinishing());
            SignupActivity signup = (SignupActivity) driver.follow(10000);
            // the mode decides what NEXT does with a number: confirm it (login) or ask for the name
            type(signup, R.id.mobileNumber, MOBILE);
            signup.findViewById(R.id.signupBtn).performClick();
            driver.idle();
            // Login mode stays on step 1 to confirm the number. Both R and A move to step 2, the
            // name.
            assertEquals(c[1].equals("login") ? 1 : 2, signup.step);
        }
    }

    @Test
    public void aMissingRegistrationReplyShowsNetworkError() throws Exception {
        AppDriver driver = new AppDriver();
        SignupActivity signup = (SignupActivity) driver.open(
                new Intent(RuntimeEnvironment.getApplication(), SignupActivity.class).putExtra("REG_TYPE", "R"));
        // SignupResultHandler is an inner class, so it is built on the activity instance. A null
        // reply reaches it the way a missing server answer would.
        signup.new SignupResultHandler(signup).onResponse(null);
        assertTrue(shows(driver, signup, "Network error !"));
    }
}
