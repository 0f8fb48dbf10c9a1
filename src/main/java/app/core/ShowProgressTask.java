/*
 * Runnable that shows ScheduleVisit's progress dialog if one exists. The field is read when run
 * executes, so a dialog created after construction still appears.
 */
package app.core;

import android.app.ProgressDialog;

import wyse.cis.visi.ScheduleVisit;

public class ShowProgressTask implements Runnable {
    private final ScheduleVisit visit;

    public ShowProgressTask(ScheduleVisit activity) {
        this.visit = activity;
    }

    @Override
    public void run() {
        ProgressDialog dialog = visit.progressDialog;
        if (dialog != null) {
            dialog.show();
        }
    }
}
