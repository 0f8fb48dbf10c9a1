package app.schedule.ui;

import app.core.CommonUtils;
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
        // c.a.a.a.a_2.a() is called only when a progress dialog exists.
        if (AppUtils.getInstance().getProgressDialog() != null) {
            c.a.a.a.a_2.a();
        }
        // colorRes is a color resource id such as R.color.colorAccent, passed through unchanged.
        CommonUtils.showMessage(message, fragment.J, fragment.h(), colorRes);
    }
}
