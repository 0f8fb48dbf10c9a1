/*
 * Moves the signup screen from mobile entry to passcode entry. It closes the progress display,
 * slides the mobile input out with slideleft and the passcode input in with slidein, and makes the
 * forgot-passcode text visible. All of it changes views, so it must run on the UI thread.
 */
package app.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;

public class SignupSlideRunnable implements Runnable {
    public final SignupActivity.SignupCallback signupHandler;

    @Override
    public void run() {
        SignupActivity.dismissProgress(signupHandler.activity);
        Animation slideLeft = AnimationUtils.loadAnimation(signupHandler.activity, R.anim.slideleft);
        signupHandler.activity.mobileInput.startAnimation(slideLeft);
        signupHandler.activity.mobileInput.setVisibility(View.INVISIBLE);

        Animation slideIn = AnimationUtils.loadAnimation(signupHandler.activity, R.anim.slidein);
        signupHandler.activity.passcodeInput.startAnimation(slideIn);
        signupHandler.activity.passcodeInput.setVisibility(View.VISIBLE);
        signupHandler.activity.forgotPasscodeText.setVisibility(View.VISIBLE);
    }

    public SignupSlideRunnable(SignupActivity.SignupCallback handler){
        this.signupHandler = handler;
    }
}
