/*
 * Runnable for the UI thread, built with a fixed message. It closes any progress dialog, then
 * shows the message on the ScheduleFragment's visitorsList through AppUtils.showSnackbar, using
 * the fragment's own context.
 */
package app.schedule.ui;

import app.core.ui.AppUtils;

/**
 * Runnable that shows a message on the scheduled visits list
 */
public class ShowListMessageTask implements Runnable {
    public final ScheduleFragment fragment;
    public final String message;

    public ShowListMessageTask(ScheduleFragment act, String message) {
        fragment = act;
        this.message = message;
    }

    @Override
    public void run() {
        // The shared progress dialog is closed only when one exists.
        if (AppUtils.getInstance().getProgressDialog() != null) {
            app.common.LoadingDialog.dismiss();
        }
        // A snackbar in the app's primary colour, anchored on fragment.visitorsList.
        AppUtils.getInstance().showSnackbar(message, fragment.visitorsList, fragment.getContext());
    }
}
