/*
 * Runs on the UI thread after a successful code reply: it shows the activity's current code and QR
 * bitmap, hides the dialog's progress bar and asks the dialog to redraw.
 */
package wyse.cis.visi;

import android.view.View;

public class ShowCodeRunnable implements Runnable {
  public final SecureCodeCallback callback;
  public ShowCodeRunnable(SecureCodeCallback callback) {
    this.callback = callback;
  }

  @Override
  public void run() {
    callback.textView.setText(callback.activity.securityCode);
    if (callback.activity.qrBitmap != null) callback.imageView.setImageBitmap(callback.activity.qrBitmap);
    callback.imageView.setVisibility(View.VISIBLE);
    callback.textView.setVisibility(View.VISIBLE);
    callback.dialog.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
    callback.dialog.getWindow().getDecorView().postInvalidate();
  }
}
