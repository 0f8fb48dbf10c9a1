/*
 * Moves signup to step 2, the user name entry. Unlike SignupSlideRunnable it also closes the
 * keyboard through dismissProgressAndKeyboard and hides the forgot-passcode text, then slides the
 * mobile input out and the user name input in.
 */
package app.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;

public class SignupSwitchRunnable implements Runnable {
    public final SignupActivity.SignupCallback signupHandler;

    @Override
    public void run() {
        // The activity's step is set before any view changes, so it already reads 2 while the
        // animations run.
        signupHandler.activity.step = 2;
        signupHandler.activity.dismissProgressAndKeyboard();
        Animation slideLeft = AnimationUtils.loadAnimation(signupHandler.activity, R.anim.slideleft);
        signupHandler.activity.mobileInput.startAnimation(slideLeft);
        signupHandler.activity.mobileInput.setVisibility(View.INVISIBLE);
        signupHandler.activity.forgotPasscodeText.setVisibility(View.INVISIBLE);

        Animation slideIn = AnimationUtils.loadAnimation(signupHandler.activity, R.anim.slidein);
        signupHandler.activity.userNameInput.startAnimation(slideIn);
        signupHandler.activity.userNameInput.setVisibility(View.VISIBLE);
    }

    public SignupSwitchRunnable(SignupActivity.SignupCallback handler){
        this.signupHandler = handler;
    }
}
