/*
 * Robolectric tests of the blocked-account screen. They cover sign-in to an account the server has
 * blocked, refreshing while blocked and after approval, changing the host's name and photo, the
 * house details dialog for a house organisation, and the pending verification text with no
 * requests sent when offline. signIn drives the signup screen through its mobile number,
 * confirmation dialog and passcode, then follows the app to ActivityBlocked. Results are checked
 * in the "settings" preferences, the app database and the fields the server records on its host
 * object.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.core.ui.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityBlockedTest {
    /**
     * Used for both the server account and the signup, and its md5 names the cached photo file
     * checked at the end.
     */
    private static final String MOBILE = "9855566677";
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("settings", 0);

    /** A host whose account the admin blocked signs in: the app opens the blocked screen. */
    private ActivityBlocked signIn(AppDriver driver, StandInServer.Host host) throws Exception {
        // The account is blocked before launch so that sign-in lands on the blocked screen; the
        // reason given here appears only after a refresh.
        driver.server.blockAccount(MOBILE, "Dues unpaid since March");
        driver.launch();
        SignupActivity signup = (SignupActivity) driver.follow(10000);
        ((EditText) signup.findViewById(R.id.mobileNumber)).setText(MOBILE);
        signup.findViewById(R.id.signupBtn).performClick();
        driver.idle();
        // The confirmation dialog must be accepted before the passcode field appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertTrue(driver.waitFor(() -> signup.passcodeInput.getVisibility() == View.VISIBLE, 10000));
        ((EditText) signup.findViewById(R.id.passCode)).setText(host.pin);
        signup.findViewById(R.id.signupBtn).performClick();
        // Setting current makes follow wait for the activity started from the signup screen.
        driver.current = signup;
        return (ActivityBlocked) driver.follow(10000);
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String accountStatus() {
        try (Cursor row = AppUtils.getInstance().getDatabase(context).queryTableDescending("account")) {
            // Reads the status of the newest account row, or "" when the table is empty; the
            // try-with-resources closes the cursor.
            return row.moveToFirst() ? row.getString(row.getColumnIndex("status")) : "";
        }
    }

    private void choose(AppDriver driver, Dialog dialog, int spinner, int position) {
        ((Spinner) dialog.findViewById(spinner)).setSelection(position);
        // Idling lets the spinner's selection listener run before the next choice.
        driver.idle();
    }

    @Test
    public void aBlockedHostRefreshesOnceUnblockedAndChangesNameAndPhoto() throws Exception {
        AppDriver driver = new AppDriver();
        StandInServer.Host host = driver.server.addHost(MOBILE, "Vikram Das", "Orchid Park", "8642");
        ActivityBlocked screen = signIn(driver, host);
        assertEquals("ACCOUNT BLOCKED ", screen.getTitle().toString());
        assertTrue(text(screen, R.id.blockreason).startsWith("Your account access has been blocked"));
        assertEquals("Vikram Das", screen.hostName.getText().toString());
        // Hidden for this host; the house host in the next test sees it.
        assertEquals(View.GONE, screen.deptText.getVisibility());
        screen.onBackPressed();
        // Back does not finish the blocked screen.
        assertFalse(screen.isFinishing());

        // still blocked: the server's reason, and the account row says so
        screen.findViewById(R.id.refreshbtn).performClick();
        // A refresh replaces the generic text with the server's reason.
        assertTrue(driver.waitFor(() -> text(screen, R.id.blockreason).equals("Dues unpaid since March"), 10000));
        assertEquals("true", accountStatus());
        assertEquals("true", prefs.getString("blockstatus", ""));
        // the launcher opens the blocked screen alone: nothing after it, a fixed wait
        Activity splash = driver.launch();
        List<String> opened = SplashTest.started(driver, splash, 1, 10000);
        // The first call waits up to 10 s for one start and the second waits 1.5 s for any further
        // one, so the list must hold only the blocked screen.
        opened.addAll(SplashTest.started(driver, splash, 1, 1500));
        assertEquals(List.of(ActivityBlocked.class.getName()), opened);

        driver.server.approve(MOBILE);
        screen.findViewById(R.id.refreshbtn).performClick();
        // Approval on the server shows up only after the next refresh, as "false" in the
        // preferences and the account row.
        assertTrue(driver.waitFor(() -> "false".equals(prefs.getString("blockstatus", "")), 10000));
        assertEquals("false", accountStatus());
        assertEquals(List.of(MainActivity.class.getName()), SplashTest.started(driver, driver.launch(), 1, 10000));
        assertEquals(host.key, prefs.getString("auth", ""));
        // The refresh also stores the host's key and sends the device token to the server.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), host.deviceToken);

        screen.hostName.setText("Vikram K Das");
        // Editing the name shows the done button that sends it.
        assertEquals(View.VISIBLE, screen.doneButton.getVisibility());
        screen.doneButton.performClick();
        assertTrue(driver.waitFor(() -> host.name.equals("Vikram K Das"), 10000));
        try (Cursor user = AppUtils.getInstance().getDatabase(context).getUserById(1)) {
            user.moveToFirst();
            assertEquals("Vikram K Das", user.getString(user.getColumnIndex("user_name")));
        }

        // the photo: the gallery, then the cropper, then the rounded face is saved and uploaded
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.cameraButton.performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(context.getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 120 by 160 PNG in the cache directory plays the picked gallery image.
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The cropper's own result code and intent are handed back to the blocked screen as its
        // activity result.
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(driver.waitFor(() -> !host.img.isEmpty(), 10000));
        assertTrue(app.core.AppUtils.hasCachedFile(context, app.core.AppUtils.md5(MOBILE)));
        // The upload fills host.img, the photo is cached under the md5 of the mobile number, and
        // the face view shows a bitmap.
        assertTrue(screen.faceView.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aHouseHostSendsNewHouseDetailsChosenFromTheOrganisation() throws Exception {
        AppDriver driver = new AppDriver();
        // Tower B (b2) holds two houses, h2 and h3, while Tower A holds one.
        driver.server.addOrganisation("GREEN1", "Green Acres", "house", false)
                .addBuilding("b1", "Tower A").addBuilding("b2", "Tower B")
                .addHouse("h1", "A-101", "b1").addHouse("h2", "B-202", "b2").addHouse("h3", "B-303", "b2")
                .addUserType("u1", "Owner").addUserType("u2", "Tenant");
        StandInServer.Host host = driver.server.addHost(MOBILE, "Latha Nair", "Green Acres", "8642");
        host.apptype = "house";
        host.accountId = "GREEN1";
        ActivityBlocked screen = signIn(driver, host);
        assertEquals(View.VISIBLE, screen.deptText.getVisibility());
        screen.findViewById(R.id.refreshbtn).performClick();
        // Refreshing stores the organisation's id under "acid", which the house dialog needs.
        assertTrue(driver.waitFor(() -> "GREEN1".equals(prefs.getString("acid", "")), 10000));

        screen.deptText.performClick();
        assertTrue(driver.waitFor(() -> screen.signupDialog != null && screen.signupDialog.isShowing(), 10000));
        Dialog dialog = screen.signupDialog;
        assertEquals("Green Acres", ((TextView) dialog.findViewById(R.id.orgname)).getText().toString());
        // a house picked in one building, then another building: the house is asked afresh
        choose(driver, dialog, R.id.dept_name, 1);
        choose(driver, dialog, R.id.sub_dept, 1);
        choose(driver, dialog, R.id.dept_name, 2);
        // only Tower B's houses, after the prompt
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.sub_dept)).getAdapter().getCount());
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.sub_dept)).getSelectedItemPosition());
        // Position 2 is B-303, whose id is h3.
        choose(driver, dialog, R.id.sub_dept, 2);
        dialog.findViewById(R.id.proceedbtn).performClick();
        // Without a user type the dialog stays open and only shows this toast.
        assertEquals("Select user type", ShadowToast.getTextOfLatestToast());
        // Position 2 is Tenant, whose id is u2.
        choose(driver, dialog, R.id.usertype, 2);
        dialog.findViewById(R.id.proceedbtn).performClick();
        assertTrue(driver.waitFor(() -> host.houseId.equals("h3"), 10000));
        assertEquals("b2", host.deptId);
        assertEquals("u2", host.userType);
        assertFalse(dialog.isShowing());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void pendingVerificationShowsTheServersTextAndOfflineOrWithoutAKeyNothingIsSent() throws Exception {
        AppDriver driver = new AppDriver();
        // The singleton is filled directly, with no network, instead of signing in.
        AppUtils.getInstance().hostMobile = MOBILE;
        AppUtils.getInstance().appType = "house";
        AppUtils.getInstance().hasNetwork = false;
        // as SignupCompleteTask opens it for an organisation that approves its members
        ActivityBlocked screen = (ActivityBlocked) driver.open(new Intent(context, ActivityBlocked.class)
                .putExtra("text", "Your request to join Green Acres is waiting for approval."));
        assertEquals("Account verification pending", text(screen, R.id.blocktitle));
        assertEquals("Your request to join Green Acres is waiting for approval.", text(screen, R.id.blockreason));
        assertEquals(View.GONE, screen.findViewById(R.id.abstract_profile).getVisibility());

        // no account key stored yet: the house link hides itself
        screen.deptText.performClick();
        // With no "acid" stored, a tap hides the link instead of opening the dialog.
        assertEquals(View.GONE, screen.deptText.getVisibility());

        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.refreshbtn).performClick();
        // The condition never holds, so this is a 300 ms wait that gives any request time to reach
        // the server.
        driver.waitFor(() -> false, 300);
        assertTrue(driver.server.requests.isEmpty());
    }
}
