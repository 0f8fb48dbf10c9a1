/*
 * A listener that ignores clicks; NotificationAdapter sets it on every row so that tapping the row
 * does nothing.
 */
package app.adapter;

import android.view.View;

public class NotificationNoOpClickListener implements View.OnClickListener {
        public NotificationNoOpClickListener(NotificationAdapter adapter) {
        }

        @Override
        public void onClick(View v) {
        }
    }
