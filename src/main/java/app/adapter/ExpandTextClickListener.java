/*
 * When the message view is tapped, this runs a fade and replaces the shortened text
 * NotificationAdapter showed with the item's full message; the adapter attaches it again on every
 * bind.
 */
package app.adapter;

import android.view.View;

import app.core.ui.AppUtils;
import app.core.ui.NotificationItem;

public class ExpandTextClickListener implements View.OnClickListener {
        public final NotificationAdapter.NotificationViewHolder holder;
        public final NotificationItem item;

        public ExpandTextClickListener(NotificationAdapter adapter, NotificationAdapter.NotificationViewHolder holder, NotificationItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            AppUtils.getInstance().fadeInOut(v);
            holder.messageText.setText(item.message);
        }
    }
