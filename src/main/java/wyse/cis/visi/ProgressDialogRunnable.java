package wyse.cis.visi;

import app.core.ui.AppSession;

public class ProgressDialogRunnable implements Runnable {

    public ProgressDialogRunnable(WebViewActivity viewActivity) {
    }

    @Override
    public void run() {
        if(AppSession.getInstance().getProgressDialog()!=null){
            AppSession.getInstance().getProgressDialog().show();
        }
    }
}
