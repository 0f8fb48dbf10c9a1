package app.adapter;

import android.view.View;

import app.core.ui.AppUtils;

/**
 * The second button fades, then reports the same item value through onFailure instead of onSuccess.
 */
public class CardSecondButtonClickListener implements View.OnClickListener {
    public final CardAdapter adapter;
    public final int position;

    public CardSecondButtonClickListener(CardAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        AppUtils.getInstance().fadeIn(view);
        adapter.actionHandler.onFailure(adapter.items.get(position).value);
    }
}
