/*
 * Click listener that dismisses the dialog given at construction. The activity argument is
 * accepted but not stored.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

import wyse.cis.visi.CallerActivity;

public class CloseDialogClickListener implements View.OnClickListener {
    private final Dialog dialog;

    public CloseDialogClickListener(CallerActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
