/*
 * Handles a tap on a notification's reject button and mirrors AcceptClickListener. It fades the
 * tapped view, fills and disables reject, and returns accept to its outline, gray, enabled look.
 * It then broadcasts NOTIFICATION_ACTION with action "reject", the notification id and the
 * adapter's user id. Setting the item's status to "reject" last lets NotificationAdapter's next
 * bind of the row draw reject as chosen.
 */
package app.adapter;

import android.content.Intent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import app.core.AppUtils;
import app.core.ui.NotificationItem;

import wyse.cis.visi.R;

public class RejectClickListener implements View.OnClickListener {
        public final NotificationAdapter adapter;
        public final NotificationItem item;
        public final NotificationAdapter.NotificationViewHolder holder;

        public RejectClickListener(NotificationAdapter adapter, NotificationItem item, NotificationAdapter.NotificationViewHolder holder) {
            this.adapter = adapter;
            this.item = item;
            this.holder = holder;
        }

        @Override
        public void onClick(final View v) {
            Animation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(500);
            v.startAnimation(animation);
            String notificationId = item.notificationId;
            AppUtils.rotateView(holder.rejectButton);
            holder.rejectButton.setBackgroundResource(R.drawable.semi_round_filled);
            holder.rejectButton.setTextColor(adapter.context.getResources().getColor(R.color.white));
            holder.rejectButton.setEnabled(false);
            // Accept is re-enabled, so a rejected notification can still be switched to accepted.
            holder.acceptButton.setBackgroundResource(R.drawable.semi_round);
            holder.acceptButton.setTextColor(adapter.context.getResources().getColor(R.color.gray));
            holder.acceptButton.setEnabled(true);

            // Setting the package keeps the broadcast within this app's own receivers.
            Intent intent = new Intent("NOTIFICATION_ACTION");
            intent.setPackage(adapter.context.getPackageName());
            intent.putExtra("action", "reject");
            intent.putExtra("nid", notificationId);
            intent.putExtra("userid",adapter.userId);
            adapter.context.sendBroadcast(intent);

            item.status = "reject";
        }
    }
