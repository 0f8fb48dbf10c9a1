/*
 * Dialog button listener that clears SignupActivity's isReady flag and dismisses the dialog
 * without sending any request.
 */
package app.core;

import android.content.DialogInterface;

import wyse.cis.visi.SignupActivity;

public class DisableFlagClickListener implements DialogInterface.OnClickListener {
    private final SignupActivity activity;

    public DisableFlagClickListener(SignupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.isReady = false;
        dialog.dismiss();
    }
}
