/*
 * A callback that ignores both outcomes and the fragment it is given, for cards that need a
 * listener but no action.
 */
package app.search;

import app.core.ResultCallback;

public class NoOpResultListener implements ResultCallback {
  public NoOpResultListener(SearchFragment fragment) {
  }

  @Override
  public void onSuccess(String result) {
    // No operation
  }

  @Override
  public void onFailure(String error) {
    // No operation
  }
}
