/*
 * Hides the activity's progress, then shows the stored message in an accent-colored snackbar
 * anchored to its WebView, skipping the snackbar when no WebView was created.
 */
package wyse.cis.visi;

import app.core.AppUtils;

public class MessageRunnable implements Runnable {
    public final ScheduleVisit visit;
    public final String msg;

    public MessageRunnable(ScheduleVisit visit, String msg){
        this.visit = visit;
        this.msg = msg;
    }

    @Override
    public void run() {
        visit.hideProgress();
        if(visit.webView != null){
            AppUtils.showSnackbar(msg, visit.webView, visit.getApplicationContext(), R.color.colorAccent);
        }
    }
}
