package app.adapter;

import android.view.View;

/**
 * A tap on the card's text reports that item's value through actionHandler.onSuccess.
 */
public class CardTextClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardTextClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        adapter.actionHandler.onSuccess(adapter.items.get(position).value);
    }
}
