/*
 * Shows a short toast of the stored message using the fragment's context. SearchFragment.showToast
 * posts it to the UI thread.
 */
package app.search;

import android.widget.Toast;

public class ToastRunnable implements Runnable {
  public final SearchFragment fragment;
  public final String message;

  public ToastRunnable(SearchFragment fragment, String message) {
    this.fragment = fragment;
    this.message = message;
  }

  @Override
  public void run() {
    Toast.makeText(fragment.getContext(), message, Toast.LENGTH_SHORT).show();
  }
}
