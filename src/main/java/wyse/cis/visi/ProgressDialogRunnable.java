/*
 * Shows the progress dialog held by the AppUtils singleton when one exists; callers post it to the
 * UI thread.
 */
package wyse.cis.visi;

import app.core.ui.AppUtils;

public class ProgressDialogRunnable implements Runnable {

    public ProgressDialogRunnable(WebViewActivity viewActivity) {
    }

    @Override
    public void run() {
        if(AppUtils.getInstance().getProgressDialog()!=null){
            AppUtils.getInstance().getProgressDialog().show();
        }
    }
}
