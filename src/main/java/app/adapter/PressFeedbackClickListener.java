/*
 * On click, fades the view from 30% to full opacity over 700 ms as press feedback and does nothing
 * more; the adapter argument is not kept.
 */
package app.adapter;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class PressFeedbackClickListener implements View.OnClickListener {
        public PressFeedbackClickListener(SubscriptionAdapter adapter) {
        }

        @Override
        public void onClick(View v) {
            Animation animation = new AlphaAnimation(0.3f, 1.0f);
            animation.setDuration(700);
            v.startAnimation(animation);
        }
    }
