/*
 * Handles taps on a link card's action button. It fades the tapped view, then reads the item at
 * the stored position and opens that item's nextPage section through the adapter with action
 * "action", or shows a toast when nextPage is empty.
 */
package app.adapter;

import android.view.View;
import android.widget.Toast;

import app.core.ui.AppUtils;

public class CardActionLinkClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardActionLinkClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppUtils.getInstance().fadeIn(view);
        if (!adapter.items.get(position).nextPage.equals("")) {
            adapter.openSection(adapter.items.get(position).nextPage, "action");
        } else {
            Toast.makeText(adapter.context.getApplicationContext(), "No action defined for this thing", Toast.LENGTH_SHORT).show();
        }
    }
}
