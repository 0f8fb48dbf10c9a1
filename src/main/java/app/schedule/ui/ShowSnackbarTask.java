/*
 * Counterpart of ShowListMessageTask for VisitorFragment. It closes the progress dialog when one
 * exists, then shows the message with showSnackbarWithColor in R.color.colorPrimary, passing the
 * application context rather than the fragment's own.
 */
package app.schedule.ui;

import app.common.LoadingDialog;
import app.core.ui.AppUtils;

import wyse.cis.visi.R;

/**
 * Runnable that shows a message on the visitor list
 */
public class ShowSnackbarTask implements Runnable {
    public final VisitorFragment fragment;
    public final String message;

    public ShowSnackbarTask(VisitorFragment act, String message) {
        fragment = act;
        this.message = message;
    }

    @Override
    public void run() {
        // LoadingDialog.dismiss() is called only when a progress dialog exists.
        if (AppUtils.getInstance().getProgressDialog() != null) {
            LoadingDialog.dismiss();
        }
        // Shows a snackbar anchored on fragment.visitorList.
        AppUtils.getInstance().showSnackbarWithColor(message,
                fragment.visitorList, fragment.getContext().getApplicationContext(), R.color.colorPrimary);
    }
}
