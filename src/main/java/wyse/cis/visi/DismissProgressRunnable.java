/*
 * Closes the activity's progress dialog when one exists, hiding and then dismissing it, and makes
 * its loading bar invisible; ScheduleVisit posts it to the UI thread.
 */
package wyse.cis.visi;

import android.view.View;

public class DismissProgressRunnable implements Runnable{

    public final ScheduleVisit visit;

    public DismissProgressRunnable(ScheduleVisit visit){
        this.visit = visit;
    }
    @Override
    public void run() {
        if (visit.progressDialog != null) {
            visit.progressDialog.hide();
            visit.progressDialog.dismiss();
        }
        visit.loader.setVisibility(View.INVISIBLE);
    }
}
