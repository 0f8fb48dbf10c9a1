/*
 * Dialog button listener that marks SignupActivity as ready, dismisses the dialog and sends the
 * check request. It then hides the country code spinner when one exists; INVISIBLE keeps its
 * layout space.
 */
package app.core;

import android.content.DialogInterface;
import android.view.View;

import wyse.cis.visi.SignupActivity;

public class EnableFlagClickListener implements DialogInterface.OnClickListener {
    private final SignupActivity activity;

    public EnableFlagClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isReady = true;
        dialog.dismiss();
        activity.sendCheckRequest();
        if (activity.countryCodeSpinner != null) {
            activity.countryCodeSpinner.setVisibility(View.INVISIBLE);
        }
    }
}
