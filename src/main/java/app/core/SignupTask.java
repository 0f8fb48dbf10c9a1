/*
 * Completes a signup on screen. It hides the signup form, saves the country, stores the new user
 * row, then records the login in preferences and opens either the profile screen or the blocked
 * screen. Because it changes views and starts activities, run must execute on the UI thread.
 * Preferences are written only after the user row is inserted; a failed insert shows an error
 * snackbar instead.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import app.core.ui.AppUtils;
import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;
import wyse.cis.visi.SignupActivity.SignupCallback;

public class SignupTask implements Runnable {

    /**
     * Gives run access to the signup screen's fields and methods.
     */
    private final SignupCallback callback;

    private final String faceLink, about, kioskId, location, auth, blockStatus;

    @Override
    public void run() {

        callback.activity.passcodeInput.setVisibility(View.INVISIBLE);
        callback.activity.mobileInput.setVisibility(View.INVISIBLE);
        callback.activity.companyInput.setVisibility(View.INVISIBLE);
        callback.activity.signupButton.setVisibility(View.INVISIBLE);
        callback.activity.forgotPasscodeText.setText("Welcome to VisiApp !");

        callback.activity.saveUserCountry(callback.activity.countryIso, callback.activity.countryCode);

        // Epoch milliseconds as a decimal string, stored as the user row's dateTime.
        String dateTime = "" + System.currentTimeMillis();
        boolean flagInserted = false;

        // The fixed arguments set face and status to "", dnd to "0", autoresp and contact to
        // "false", and testcall to "true"; name, mobile and company come from the shared AppUtils
        // instance.
        if (AppUtils.getInstance().getDatabase(callback.activity.getApplicationContext()).insertUser(AppUtils.getInstance().hostName, callback.activity.userId, AppUtils.getInstance().hostMobile, AppUtils.getInstance().hostCompany, "", faceLink, callback.activity.passcode, dateTime, "", "0", "false", about, "false", kioskId, "true")) {
            flagInserted = true;

            try {
                // putStringPref and redirectToBlocked belong to app.core.AppUtils, a different
                // class from the imported app.core.ui.AppUtils. A failure here is discarded and
                // does not undo the insert, so the screen change below still happens.
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "ccode", callback.activity.countryCode);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "ccname", callback.activity.countryIso);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "USER_MOBILE", AppUtils.getInstance().hostMobile);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "kioskid", kioskId);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "autoresp", "false");
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "dnd", "0");
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "location", location);
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "login", "true");
                app.core.AppUtils.putStringPref(AppUtils.getInstance().prefs, "auth", auth);
            } catch (Exception e) {
            }
        }

        if (flagInserted) {
            callback.activity.dismissProgressAndKeyboard();

            // equals is called on blockStatus, so it must not be null. Only the exact string "true"
            // goes to redirectToBlocked; any other value opens the profile screen.
            if (!blockStatus.equals("true")) {
                Intent intent = new Intent(callback.activity, ProfileActivity.class);
                intent.putExtra("hostName", AppUtils.getInstance().hostName);
                intent.putExtra("hostMobile", AppUtils.getInstance().hostMobile);
                intent.putExtra("hostCompany", AppUtils.getInstance().hostCompany);
                intent.putExtra("vpass", callback.activity.passcode);
                intent.putExtra("testcall", "true");
                intent.putExtra("ccode", callback.activity.countryCode);
                intent.putExtra("ccname", callback.activity.countryIso);
                callback.activity.startActivity(intent);
                callback.activity.overridePendingTransition(R.anim.activity_animation, R.anim.slide_out);
                callback.activity.finish();
            } else {
                new app.core.AppUtils().redirectToBlocked(callback.activity);
            }

        } else {
            callback.activity.dismissProgressAndKeyboard();
            AppUtils.getInstance().showSnackbarWithColor("Error in registration !", callback.activity.companyInput, callback.activity.getApplicationContext(), R.color.colorAccent);
        }

    }

    /**
     * Each value is stored unchanged for run; blockStatus must be non-null by the time run is
     * called.
     */
    public SignupTask(SignupCallback callback, String faceLink, String about, String kioskId, String location, String auth, String blockStatus) {
        this.callback = callback;
        this.faceLink = faceLink;
        this.about = about;
        this.kioskId = kioskId;
        this.location = location;
        this.auth = auth;
        this.blockStatus = blockStatus;
    }
}
