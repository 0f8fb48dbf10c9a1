/*
 * After an OTP is sent, closes the signup progress display, adds one to the activity's
 * attemptCount and shows an "OTP has been sent" snackbar anchored to the company input, using the
 * app.core.ui.AppUtils singleton.
 */
package app.core;

import android.view.View;

import app.core.ui.AppUtils;
import wyse.cis.visi.SignupActivity;

public class OtpSentRunnable implements Runnable {
    public final SignupActivity.SignupCallback signupHandler;

    @Override
    public void run() {
        SignupActivity.dismissProgress(signupHandler.activity);
        signupHandler.activity.attemptCount++;
        // Once the incremented count reaches 2 the forgot-passcode text is hidden;
        // SignupSlideRunnable is one place that shows it again.
        if(signupHandler.activity.attemptCount >= 2){
            signupHandler.activity.forgotPasscodeText.setVisibility(View.INVISIBLE);
        }
        AppUtils.getInstance().showSnackbar("OTP has been sent", signupHandler.activity.companyInput, signupHandler.activity.getApplicationContext());
    }

    public OtpSentRunnable(SignupActivity.SignupCallback handler){
        this.signupHandler = handler;
    }
}
