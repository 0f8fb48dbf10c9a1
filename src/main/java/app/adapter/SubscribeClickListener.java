/*
 * Toggles one subscription row when its button is tapped, using the button's current text as the
 * only state. Text equal to "SUBSCRIBE", ignoring case, switches to the unsubscribe label, the
 * filled style and status "yes". Any other text switches back to the subscribe label, the outline
 * style and status "no". A SUBSCRIBE_ACTION broadcast, limited to this app's package, then reports
 * the change.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.core.AppUtils;
import app.core.ui.Subscription;

import wyse.cis.visi.R;

public class SubscribeClickListener implements View.OnClickListener {
    public final SubscriptionAdapter adapter;
    public final Subscription item;
    public final SubscriptionAdapter.SubscriptionViewHolder holder;

    public SubscribeClickListener(SubscriptionAdapter adapter, Subscription item, SubscriptionAdapter.SubscriptionViewHolder holder) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        Animation animation = new AlphaAnimation(0.3f, 1.0f);
        animation.setDuration(500);
        v.startAnimation(animation);
        String sid = item.id;
        // The button's label must read "SUBSCRIBE" in any case for a tap to subscribe, since no
        // other field records the row's state here.
        if (holder.subscribeButton.getText().toString().equalsIgnoreCase("SUBSCRIBE")) {
            holder.subscribeButton.setText(adapter.context.getString(R.string.unsubscribe));
            AppUtils.rotateView(holder.subscribeButton);
            holder.subscribeButton.setBackgroundResource(R.drawable.semi_round_filled);
            holder.subscribeButton.setTextColor(adapter.context.getResources().getColor(R.color.white));
            item.status = "yes";
        } else {
            holder.subscribeButton.setText(adapter.context.getString(R.string.subscribe));
            AppUtils.rotateView(holder.subscribeButton);
            holder.subscribeButton.setBackgroundResource(R.drawable.semi_round);
            holder.subscribeButton.setTextColor(adapter.context.getResources().getColor(R.color.gray));
            item.status = "no";
        }

        Intent intent = new Intent("SUBSCRIBE_ACTION");
        intent.setPackage(adapter.context.getPackageName());
        // The action extra is the label after the toggle, so a subscribe tap sends the unsubscribe
        // string and an unsubscribe tap sends the subscribe string, together with the id as sid.
        intent.putExtra("action", holder.subscribeButton.getText().toString());
        intent.putExtra("sid", sid);
        adapter.context.sendBroadcast(intent);

    }
}
