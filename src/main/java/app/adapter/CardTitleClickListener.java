package app.adapter;

import android.view.View;

/**
 * Reports the value of the item at the captured position through actionHandler.onSuccess.
 */
public class CardTitleClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardTitleClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.actionHandler.onSuccess(adapter.items.get(position).value);
    }
}
