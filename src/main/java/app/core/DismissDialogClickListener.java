/*
 * Click listener that dismisses the dialog given at construction. The ScheduleVisit argument is
 * accepted but not kept.
 */
package app.core;

import android.app.Dialog;
import android.view.View;

import wyse.cis.visi.ScheduleVisit;

public class DismissDialogClickListener implements View.OnClickListener {
    private final Dialog dialog;

    public DismissDialogClickListener(ScheduleVisit activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
