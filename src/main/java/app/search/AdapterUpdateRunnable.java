/*
 * Runs on the UI thread to put a prepared adapter on the fragment's result list, refresh it, and
 * hide the shared progress dialog.
 */
package app.search;

import app.adapter.CardAdapter;
import app.core.ui.AppUtils;

public class AdapterUpdateRunnable implements Runnable {
  public final SearchFragment fragment;
  public final CardAdapter adapter;

  public AdapterUpdateRunnable(SearchFragment fragment, CardAdapter adapter) {
    this.fragment = fragment;
    this.adapter = adapter;
  }

  @Override
  public void run() {
    fragment.resultList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
    AppUtils.getInstance().getProgressDialog().hide();
  }
}
