package app.schedule.ui;

import app.common.LoadingDialog;
import app.core.ui.AppUtils;

/**
 * Runnable class to display message on screen
 */
public class ShowMessageTask implements Runnable {
    public final ScheduleFragment fragment;
    public final String message;
    public final int colorRes;

    public ShowMessageTask(ScheduleFragment act, String message, int color) {
        fragment = act;
        this.message = message;
        this.colorRes = color;
    }

    @Override
    public void run() {
        // LoadingDialog.dismiss() is called only when a progress dialog exists.
        if (AppUtils.getInstance().getProgressDialog() != null) {
            LoadingDialog.dismiss();
        }
        // colorRes is a color resource id such as R.color.colorAccent, passed through unchanged.
        app.core.AppUtils.showSnackbar(message, fragment.getView(), fragment.getContext(), colorRes);
    }
}
