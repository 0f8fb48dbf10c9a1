/*
 * A listener that ignores clicks; VisitorListAdapter sets it on the row separator.
 */
package app.adapter;

import android.view.View;

public class VisitorNoOpClickListener implements View.OnClickListener {
    public VisitorNoOpClickListener(VisitorListAdapter adapter) {
    }
    @Override
    public void onClick(View v) {
    }
}
