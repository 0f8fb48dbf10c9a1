package app.adapter;

import android.view.View;

import app.core.ui.AppUtils;

/**
 * Fades the button, then reports the value of the item at the captured position through onSuccess.
 */
public class CardButtonClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardButtonClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppUtils.getInstance().fadeIn(view);
        adapter.actionHandler.onSuccess(adapter.items.get(position).value);
    }
}
