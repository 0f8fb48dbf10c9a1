/*
 * Robolectric tests of the profile screen, which shows the host's details and a security code
 * registered with the server, with its QR and a share action. The host field is set by signedIn or
 * by the sign-in test itself, and afterSignIn and the assertions read it, so it must be assigned
 * before afterSignIn runs. Tests reach the screen three ways: from the main screen's menu, through
 * a full sign-in on SignupActivity, or by opening it directly with the extras SignupTask passes.
 * Server answers arrive asynchronously and are awaited through driver.waitFor. The server's
 * recorded requests show which calls were or were not sent.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.ui.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private static final String MOBILE = "9812300456";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Shared by the helpers and the tests; null until signedIn or a test assigns it.
     */
    private StandInServer.Host host;

    /** A host signed in as SignupTask leaves it: user row 1 and the login preferences. */
    private AppDriver signedIn() {
        AppDriver driver = new AppDriver();
        host = driver.server.addHost(MOBILE, "Meera Iyer", "Lakeview Towers", "2468");
        AppUtils.getInstance().getDatabase(context).insertUser(host.name, "", MOBILE, host.company, "", "", host.pin,
                "" + System.currentTimeMillis(), "", "0", "false", "", "false", host.kioskid, "true");
        // commit makes these values readable before any screen starts. The kioskid stored here is
        // what the kiosk test compares the server's value against.
        AppUtils.getInstance().prefs.edit().putString("USER_MOBILE", MOBILE).putString("login", "true")
                .putString("kioskid", host.kioskid).commit();
        return driver;
    }

    /** ProfileActivity as SignupTask opens it after a sign-in. */
    private ProfileActivity afterSignIn(AppDriver driver) throws Exception {
        Intent intent = new Intent(context, ProfileActivity.class);
        // Extras as SignupTask passes them; host must already be set.
        intent.putExtra("hostName", host.name);
        intent.putExtra("hostMobile", MOBILE);
        intent.putExtra("hostCompany", host.company);
        intent.putExtra("vpass", host.pin);
        intent.putExtra("testcall", "true");
        return (ProfileActivity) driver.open(intent);
    }

    private String spaced(String code) {
        // Shows a six-digit code as two groups of three, the way the profile displays it: 482913
        // becomes 482 913. The code needs at least three characters.
        return code.substring(0, 3) + " " + code.substring(3);
    }

    private String userKioskId() {
        // Returns kioskid from user row 1, or null when the row is missing. The cursor is closed
        // either way.
        Cursor user = AppUtils.getInstance().getDatabase(context).getUserById(1);
        try {
            return user.moveToFirst() ? user.getString(user.getColumnIndex("kioskid")) : null;
        } finally {
            user.close();
        }
    }

    @Test
    public void theVisitorsMenuOpensTheProfileWithANewRegisteredCodeToShare() throws Exception {
        AppDriver driver = signedIn();
        driver.launch();
        MainActivity main = (MainActivity) driver.follow(10000);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        driver.idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.profileset));
        // The menu click ran outside the driver, so the driver is pointed back at the main screen
        // before it follows the profile that screen starts.
        driver.current = main;
        ProfileActivity profile = (ProfileActivity) driver.follow(10000);

        assertEquals(host.name, ((TextView) profile.findViewById(R.id.hostname)).getText().toString());
        assertEquals(MOBILE, ((TextView) profile.findViewById(R.id.hostmobile)).getText().toString());
        assertEquals(host.company, ((TextView) profile.findViewById(R.id.hostcompany)).getText().toString());
        // Passes once a six-digit code is registered, shown spaced on the field, and stored
        // unspaced in security_code.
        assertTrue(driver.waitFor(() -> host.securityCode.length() == 6
                && profile.securityCodeField.getText().toString().equals(spaced(host.securityCode))
                && host.securityCode.equals(AppUtils.getInstance().prefs.getString("security_code", "")), 10000));
        assertTrue(((ImageView) profile.findViewById(R.id.qrcode)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.INVISIBLE, profile.progressBar.getVisibility());
        // Once the code arrives, the progress bar hides and the share button shows.
        assertEquals(View.VISIBLE, profile.shareButton.getVisibility());
        // the QR the next visit shows offline, under the name the profile looks for
        assertTrue(app.core.AppUtils.hasCachedFile(context, app.core.AppUtils.md5(MOBILE + "_qr")));

        profile.shareButton.performClick();
        // Sharing goes through a chooser that wraps the share intent. The shared text must end
        // with the spaced code.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(spaced(host.securityCode)));
    }

    @Test
    public void signingInOpensTheProfileWhoseDialogGivesTheCodeAndProceedsToTheMainScreen() throws Exception {
        AppDriver driver = new AppDriver();
        host = driver.server.addHost(MOBILE, "Meera Iyer", "Lakeview Towers", "2468");
        // The host's photo is stored on the server so that the sign-in answer carries it; the end
        // of this test checks where it is kept.
        host.img = driver.server.storeImage("host_" + MOBILE, StandInServer.face());
        driver.launch();
        SignupActivity signup = (SignupActivity) driver.follow(10000);
        ((TextView) signup.findViewById(R.id.mobileNumber)).setText(MOBILE);
        // The first tap sends the mobile number. The confirmation dialog must be accepted before
        // the passcode field appears.
        signup.findViewById(R.id.signupBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        View passcode = signup.findViewById(R.id.passCode);
        assertTrue(driver.waitFor(() -> passcode.getVisibility() == View.VISIBLE, 10000));
        ((TextView) passcode).setText(host.pin);
        // The second tap, with the pin entered, completes the sign-in and opens the profile.
        signup.findViewById(R.id.signupBtn).performClick();
        ProfileActivity profile = (ProfileActivity) driver.follow(10000);

        assertEquals(host.company, ((TextView) profile.findViewById(R.id.hostcompany)).getText().toString());
        // The dialog opens with the profile; its message becomes the spaced code once the server
        // registers one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(driver.waitFor(() -> host.securityCode.length() == 6
                && profile.dialogMessageView.getText().toString().equals(spaced(host.securityCode)), 10000));

        // Accepting the dialog opens the main screen and finishes the profile.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivity main = (MainActivity) driver.follow(10000);
        assertTrue(profile.isFinishing());
        // the host's photo from the sign-in answer becomes the toolbar's face, kept for the next start
        java.io.File kept = new java.io.File(context.getDir("vpic", Context.MODE_PRIVATE), app.core.AppUtils.md5(MOBILE));
        ImageView face = main.findViewById(R.id.user_face);
        // Both must hold: the file is non-empty, and the toolbar face is no longer the gray
        // placeholder.
        assertTrue(driver.waitFor(() -> kept.length() > 0
                && shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.ic_gray_face, 10000));
    }

    @Test
    public void aChangedKioskIdIsStoredAndToldAnUnchangedOneIsNot() throws Exception {
        AppDriver driver = signedIn();
        afterSignIn(driver);
        // The first visit sends updateuser.php even though the kiosk id is unchanged.
        assertTrue(driver.waitFor(() -> host.securityCode.length() == 6 && !driver.server.requestsTo("updateuser.php").isEmpty(), 10000));
        // The condition always returns false, so this call just lets 500 pass. No toast may appear
        // in that time.
        driver.waitFor(() -> false, 500);
        assertNull(ShadowToast.getLatestToast());

        // the organisation moved the host to another kiosk
        host.kioskid = "K777";
        afterSignIn(driver);
        assertTrue(driver.waitFor(() -> "Kiosk id updated !".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("K777", AppUtils.getInstance().prefs.getString("kioskid", ""));
        // The new id lands both in the preference and in user row 1.
        assertEquals("K777", userKioskId());
        // get(1) is the second updateuser.php request, the one sent by this visit.
        assertTrue(driver.server.requestsTo("updateuser.php").get(1).contains("type=devicetk"));
    }

    @Test
    public void changeMobileLeavesForSignIn() throws Exception {
        AppDriver driver = signedIn();
        ProfileActivity profile = afterSignIn(driver);
        // Change mobile leads to SignupActivity in login mode and finishes the profile.
        profile.findViewById(R.id.mobilebtn).performClick();
        Activity next = driver.follow(10000);
        assertTrue(next instanceof SignupActivity);
        assertEquals("login", next.getIntent().getStringExtra("REG_TYPE"));
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aRefusedCodeSaysSoAndOfflineTheStoredCodeShows() throws Exception {
        AppDriver driver = signedIn();
        // With no hosts known, the server refuses the code request.
        driver.server.hosts.clear();
        ProfileActivity profile = afterSignIn(driver);
        assertTrue(driver.waitFor(() -> AppDriver.texts(profile).contains("Error getting secure code, try again !"), 10000));
        assertEquals(View.INVISIBLE, profile.progressBar.getVisibility());
        assertEquals(View.INVISIBLE, profile.shareButton.getVisibility());
        // No code was stored before, so after the refusal security_code stays empty, and both the
        // progress bar and the share button are hidden.
        assertEquals("", AppUtils.getInstance().prefs.getString("security_code", ""));

        // With a stored code and no network, the field shows the code exactly as stored, unspaced,
        // and no getcode.php request goes out.
        AppUtils.getInstance().prefs.edit().putString("security_code", "135790").commit();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Request count before the offline visit. The 300 wait below gives any late request time
        // to show up.
        int sent = driver.server.requestsTo("getcode.php").size();
        ProfileActivity offline = afterSignIn(driver);
        assertEquals("135790", offline.securityCodeField.getText().toString());
        assertTrue(AppDriver.texts(offline).contains("Please activate mobile data"));
        driver.waitFor(() -> false, 300);
        assertEquals(sent, driver.server.requestsTo("getcode.php").size());
    }
}
