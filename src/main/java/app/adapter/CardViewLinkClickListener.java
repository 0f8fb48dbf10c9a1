/*
 * Handles taps on a whole link card. It runs fadeInOut on the card, then opens the item at the
 * stored position's nextPage through the adapter with action "view", or shows a "Nothing to show"
 * toast when nextPage is empty.
 */
package app.adapter;

import android.view.View;
import android.widget.Toast;

import app.core.ui.AppUtils;

public class CardViewLinkClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardViewLinkClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppUtils.getInstance().fadeInOut(view);
        if (!adapter.items.get(position).nextPage.equals("")) {
            adapter.openSection(adapter.items.get(position).nextPage, "view");
        } else {
            Toast.makeText(adapter.context.getApplicationContext(), "Nothing to show", Toast.LENGTH_SHORT).show();
        }
    }
}
