package app.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.CountDownTimer;

import app.core.ui.AppUtils;
import wyse.cis.visi.CallerActivity;

/**
 * Countdown for a call screen. When it runs out, the call ends and the activity closes.
 */
public class CallTimer extends CountDownTimer {
    private final CallerActivity activity;

    public CallTimer(CallerActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Seconds left, truncated: 59999 ms becomes 59. A notification goes out at each multiple
        // of ten from 60 down, only when visitorKey is set.
        int secondsLeft = (int) (millisUntilFinished / 1000);
        activity.callTimerTicks++;
        if (secondsLeft <= 60 && secondsLeft % 10 == 0) {
            if (!AppUtils.getInstance().visitorKey.equals("")) {
                String msg = "Visitor from " + AppUtils.getInstance().callerCompany;
                // get image and text, then go to show notification !
                Bitmap bitmap = app.core.AppUtils.loadCachedBitmap(activity.getApplicationContext(), AppUtils.getInstance().visitorKey);
                activity.showNotification(AppUtils.getInstance().callerName, msg, bitmap, 1L);
            }
        }
        // callTimerTicks counts ticks, so the full image is requested once, on the sixth tick, if
        // not loaded yet.
        if (activity.callTimerTicks == 6) {
            if (!activity.imageLoaded) {
                activity.sendBroadcast(new Intent("LOAD_FULL_IMG"));
            }
        }
    }

    @Override
    public void onFinish() {
        activity.endCall(true);
        activity.finish();
    }
}
