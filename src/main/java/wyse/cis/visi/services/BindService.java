/*
 * A scheduled job that checks the running services for IncomingCallReceiver. When it is not
 * running, the job starts the foreground service: through AppUtils.startServiceCompat on Android O
 * and later, or a plain startService before that. It then asks the scheduler to run the job again.
 */
package wyse.cis.visi.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.AppUtils;

import wyse.cis.visi.IncomingCallReceiver;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BindService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        try{

            boolean serviceRunning=false;
            // Any exception while listing services leaves serviceRunning false, so a failed check
            // leads to a start attempt.
            try{

                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (IncomingCallReceiver.class.getName().equals(service.service.getClassName())) {
                        serviceRunning=true;
                        break;
                    }
                }

            }catch(Exception e){}

            if(!serviceRunning) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppUtils.startServiceCompat();
                } else {
                    Intent intent = new Intent(this, ForeGroundService.class);
                    startService(intent);
                }
                // A reschedule is requested only when a start was attempted; when the service is
                // already running, nothing is requested.
                jobFinished(params, true);
            }
        }catch (Exception e){}
        // Returns false on every path, telling the system no work for this job continues in the
        // background.
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }
}
