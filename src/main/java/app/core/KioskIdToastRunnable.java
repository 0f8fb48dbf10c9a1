/*
 * Shows a short "Kiosk id updated !" toast through the application context of the task's
 * ProfileActivity, so it must run on a looper thread.
 */
package app.core;

import android.widget.Toast;

import wyse.cis.visi.ProfileActivity;

public class KioskIdToastRunnable implements Runnable {

    public final ProfileActivity.UpdateTask task;

    public KioskIdToastRunnable(ProfileActivity.UpdateTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        Toast.makeText(task.activity.getApplicationContext(),
                "Kiosk id updated !", Toast.LENGTH_SHORT).show();
    }
}
