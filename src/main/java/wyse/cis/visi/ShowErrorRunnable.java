/*
 * Runs on the UI thread after a failed code request: it dismisses the loading dialog and shows an
 * error snackbar.
 */
package wyse.cis.visi;

import app.common.LoadingDialog;

public class ShowErrorRunnable implements Runnable{
    public final SecureCodeCallback callback;

    public ShowErrorRunnable(SecureCodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        LoadingDialog.dismiss();
        MainActivity.showMessage(callback.activity, "Error getting secure code, try again !");
    }
}
