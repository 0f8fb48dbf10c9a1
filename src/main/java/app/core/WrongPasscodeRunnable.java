/*
 * After a rejected passcode, hides the keyboard and shows a "Wrong Passcode" snackbar in the
 * accent color on the company input. It then replays the slide-in on the passcode input, which is
 * left visible and empty for a new attempt.
 */
package app.core;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;

import app.core.ui.AppUtils;
import wyse.cis.visi.R;
import wyse.cis.visi.SignupActivity;

public class WrongPasscodeRunnable implements Runnable {
    public final SignupActivity.SignupCallback signupHandler;

    @Override
    public void run() {
        InputMethodManager inputMethodManager = signupHandler.activity.inputMethodManager;
        // With no input method manager on the activity the keyboard step is skipped and the rest
        // still runs.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(signupHandler.activity.passcodeInput.getWindowToken(), 0);
        }
        AppUtils.getInstance().showSnackbarWithColor("Wrong Passcode", signupHandler.activity.companyInput, signupHandler.activity.getApplicationContext(), R.color.colorAccent);
        Animation slideIn = AnimationUtils.loadAnimation(signupHandler.activity, R.anim.slidein);
        signupHandler.activity.passcodeInput.startAnimation(slideIn);
        signupHandler.activity.passcodeInput.setVisibility(View.VISIBLE);
        signupHandler.activity.passcodeInput.setText("");
    }

    public WrongPasscodeRunnable(SignupActivity.SignupCallback handler){
        this.signupHandler = handler;
    }
}
