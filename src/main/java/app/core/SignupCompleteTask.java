/*
 * Completes a successful signup. It hides the signup form, saves the new user, then opens either
 * the profile screen or the blocked screen. It changes views, so it has to run on the UI thread.
 * Passcode, user id and country values come from the owner's SignupActivity, while name, mobile
 * and company come from the app.core.ui.AppUtils singleton and must be set before run. Prefs and
 * account status are written, and the activity finished, only when insertUser returns true;
 * otherwise a snackbar reports the error.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import app.core.ui.AppUtils;
import wyse.cis.visi.ActivityBlocked;
import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;

public class SignupCompleteTask implements Runnable {
    private final String text;
    private final String blockStatus;
    private final String kioskId;
    private final String location;
    private final SignupActivity.SignupResultHandler owner;

    public SignupCompleteTask(SignupActivity.SignupResultHandler owner, String blockStatus, String kioskId, String location, String text) {
        this.owner = owner;
        this.blockStatus = blockStatus;
        this.kioskId = kioskId;
        this.location = location;
        this.text = text;
    }

    @Override
    public void run() {
        owner.activity.passcodeInput.setVisibility(View.INVISIBLE);
        owner.activity.mobileInput.setVisibility(View.INVISIBLE);
        owner.activity.companyInput.setVisibility(View.INVISIBLE);
        owner.activity.signupButton.setVisibility(View.INVISIBLE);
        owner.activity.forgotPasscodeText.setText("Welcome to VisiApp !");
        // The signup time is kept as a string of epoch milliseconds.
        String dateTime = "" + System.currentTimeMillis();
        owner.activity.saveUserCountry(owner.activity.countryIso, owner.activity.countryCode);
        AppUtils.getInstance().hostFace = "";
        // These singleton fields change before the insert, so they stay changed even when the
        // insert fails.
        AppUtils.getInstance().isFirstLaunch = false;
        // Besides the host fields, user id, passcode, time, block status and kiosk id, the other
        // insertUser values are fixed literals: "", "0", "false" and "true".
        if (AppUtils.getInstance().getDatabase(owner.activity.getApplicationContext()).insertUser(AppUtils.getInstance().hostName, owner.activity.userId, AppUtils.getInstance().hostMobile, AppUtils.getInstance().hostCompany, "", "", owner.activity.passcode, dateTime, blockStatus, "0", "false", "", "", kioskId, "true")) {
            // All the pref writes share one silent catch. A failure partway leaves the later prefs
            // and hasNetwork unset, but signup still goes on to the account step.
            try {
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "ccode", owner.activity.countryCode);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "ccname", owner.activity.countryIso);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "USER_MOBILE", AppUtils.getInstance().hostMobile);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "kioskid", kioskId);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "autoresp", "false");
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "dnd", "0");
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "location", location);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "blockstatus", blockStatus);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "login", "true");
                AppUtils.getInstance().hasNetwork = true;
            } catch (Exception ignore) {
            }
            // Account row 1 takes the block status from the server; it is updated when a row
            // exists, or inserted when the table is empty.
            if (AppUtils.getInstance().getDatabase(owner.activity.getApplicationContext()).countRows("account") > 0) {
                AppUtils.getInstance().getDatabase(owner.activity.getApplicationContext()).updateAccountStatus(1, blockStatus);
            } else {
                AppUtils.getInstance().getDatabase(owner.activity.getApplicationContext()).insertAccountStatus(blockStatus);
            }
            // Any value other than "true", such as "false", counts as not blocked and opens the
            // profile screen.
            if (!blockStatus.equals("true")) {
                Intent intent = new Intent(owner.activity, ProfileActivity.class);
                intent.putExtra("hostName", AppUtils.getInstance().hostName);
                intent.putExtra("hostMobile", AppUtils.getInstance().hostMobile);
                intent.putExtra("hostCompany", AppUtils.getInstance().hostCompany);
                intent.putExtra("vpass", owner.activity.passcode);
                // ProfileActivity receives the signup values directly as extras, with testcall set
                // to "true".
                intent.putExtra("testcall", "true");
                intent.putExtra("ccode", owner.activity.countryCode);
                intent.putExtra("ccname", owner.activity.countryIso);
                owner.activity.startActivity(intent);
                owner.activity.overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
            } else {
                Intent intent = new Intent(owner.activity, ActivityBlocked.class);
                intent.putExtra("text", text);
                owner.activity.startActivity(intent);
            }
            // The activity finishes on both routes, after startActivity, so the next screen
            // replaces it.
            owner.activity.finish();
            owner.activity.dismissProgressAndKeyboard();
        } else {
            owner.activity.dismissProgressAndKeyboard();
            AppUtils.getInstance().showSnackbarWithColor("Error in signup, please restart app and try again !", owner.activity.companyInput, owner.activity.getApplicationContext(), R.color.colorAccent);
        }
    }
}
