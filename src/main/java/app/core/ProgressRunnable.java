/*
 * Starts the busy indicator on the ProfileActivity: the progress bar turns indeterminate, its
 * drawable is tinted with colorPrimary using MULTIPLY, and it becomes visible. ProfileUiUpdater
 * reverses these steps, and because views change, this must run on the UI thread.
 */
package app.core;

import android.graphics.PorterDuff;
import android.view.View;

import wyse.cis.visi.ProfileActivity;
import wyse.cis.visi.R;

public class ProgressRunnable implements Runnable {

    public final ProfileActivity activity;

    public ProgressRunnable(ProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.progressBar.setIndeterminate(true);
        activity.progressBar.getIndeterminateDrawable().setColorFilter(
                activity.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.progressBar.animate();
    }
}
