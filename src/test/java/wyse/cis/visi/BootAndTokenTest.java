/*
 * Checks what the app does after boot and when the Firebase token is refreshed, driving broadcasts
 * and services under Robolectric and reading the results from the server in AppDriver. A signed-in
 * host is set up by adding the host on the server and writing the mobile and login flags to
 * AppUtils' preferences. The tests then check the periodic job that boot schedules and wait until
 * the server has recorded the device token. The older-Android case patches the static SDK_INT
 * around the broadcast and restores it in finally, because later tests share that value.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.core.ui.AppUtils;
import standin.server.StandInServer;
import wyse.cis.visi.services.BindService;
import wyse.cis.visi.services.GCMRegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class BootAndTokenTest {
    private static final String MOBILE = "9811122233";
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * USER_MOBILE and login are written with commit so both are on disk before the broadcast or
     * the service reads them; the returned host is where the server records the token it receives.
     */
    private StandInServer.Host signedIn(AppDriver driver) {
        StandInServer.Host host = driver.server.addHost(MOBILE, "Ravi Menon", "Cedar Court", "1357");
        AppUtils.getInstance().prefs.edit().putString("USER_MOBILE", MOBILE).putString("login", "true").commit();
        return host;
    }

    private JobScheduler jobs() {
        return context.getSystemService(JobScheduler.class);
    }

    @Test
    public void afterBootTheSyncJobIsScheduledAndTheDeviceTokenIsSent() throws Exception {
        AppDriver driver = new AppDriver();
        StandInServer.Host host = signedIn(driver);
        // Cancels all jobs first, so a pending job found afterwards can only come from the boot
        // broadcast.
        jobs().cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        driver.idle();

        // Job 4382 is the same job KeepAliveTest reads; if boot scheduled nothing, getPendingJob
        // returns null and the next line fails the test.
        JobInfo job = jobs().getPendingJob(4382);
        assertEquals(BindService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token upload runs off the main thread, so the comparison happens inside the wait and
        // may succeed up to 10 s later.
        assertTrue(driver.waitFor(() -> token.equals(host.deviceToken), 10000));
        assertTrue(driver.server.requestsTo("updateuser.php").get(0).contains("type=devicetk"));
    }

    @Test
    public void onOlderAndroidTheKeepAliveServiceStartsAndWithoutAUserNoTokenIsSent() throws Exception {
        AppDriver driver = new AppDriver();
        // With no USER_MOBILE there is no signed-in user, so the server should receive no request
        // at all.
        AppUtils.getInstance().prefs.edit().remove("USER_MOBILE").commit();
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is an Android older than 8.0, so the receiver sees an older device; the finally
        // block puts the real value back even if the broadcast throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // Clears services started earlier, so the next started service read below is the one
            // the broadcast started.
            shadowOf(context).clearStartedServices();
            context.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
            driver.idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(IncomingCallReceiver.class.getName(),
                shadowOf(context).getNextStartedService().getComponent().getClassName());
        // The condition never holds, so this call only waits; it gives any token upload time to
        // reach the server before the test checks that none arrived.
        driver.waitFor(() -> false, 500);
        assertTrue(driver.server.requests.isEmpty());
    }

    @Test
    public void aRefreshedTokenIsSentWithTheHostsMobile() throws Exception {
        AppDriver driver = new AppDriver();
        StandInServer.Host host = signedIn(driver);
        // Starts the service the way Firebase delivers a token refresh: create, then one start
        // command.
        Robolectric.buildService(GCMRegistrationIntentService.class,
                new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(driver.waitFor(() -> token.equals(host.deviceToken), 10000));
        // The whole request line is compared, so any extra parameter or a different order fails
        // the test.
        assertEquals("updateuser.php?type=devicetk&uid=" + MOBILE, driver.server.requestsTo("updateuser.php").get(0));
    }
}
