/*
 * Switches the fragment between its info panel and its result list, then dismisses the loading
 * dialog. true shows the image and text and hides the list. It relies on views bound only when
 * config.status is "1".
 */
package app.search;

import android.view.View;

public class VisibilityToggle implements Runnable {
  public final SearchFragment fragment;
  public final boolean loading;

  public VisibilityToggle(SearchFragment fragment, boolean loading) {
    this.fragment = fragment;
    this.loading = loading;
  }

  @Override
  public void run() {
    if (loading) {
      fragment.infoImage.setVisibility(View.VISIBLE);
      fragment.infoText.setVisibility(View.VISIBLE);
      fragment.resultList.setVisibility(View.INVISIBLE);
    } else {
      fragment.infoImage.setVisibility(View.INVISIBLE);
      fragment.infoText.setVisibility(View.INVISIBLE);
      fragment.resultList.setVisibility(View.VISIBLE);
    }
    app.common.LoadingDialog.dismiss();
  }
}
