/*
 * Dismiss listener that finishes the CallerIdActivity once its dialog closes, so closing the
 * dialog also leaves the screen.
 */
package app.core;

import android.content.DialogInterface;

import wyse.cis.visi.CallerIdActivity;

public class FinishOnDismissListener implements DialogInterface.OnDismissListener {
    private final CallerIdActivity activity;

    public FinishOnDismissListener(CallerIdActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
        activity.finish();
    }
}
