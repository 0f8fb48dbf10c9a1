/*
 * Checks the keep-alive and foreground services. The RUNBG broadcast shows and drops their
 * foreground notifications, the call notification opens and answers a call, and the periodic job
 * restarts the keep-alive service only when it is not running. The tests build on CallTest's
 * helpers for a signed-in host, ringing and waiting, and on a CallTest instance's fields for the
 * current visit and call controller.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wyse.cis.visi.CallTest.until;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.server.StandInServer;
import wyse.cis.visi.services.BindService;
import wyse.cis.visi.services.ForeGroundService;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Sends RUNBG with the given status and type "visit", then idles with driver.idle so the
     * receivers have run before anything is asserted.
     */
    void runbg(AppDriver driver, String status) {
        ctx.sendBroadcast(new Intent("RUNBG").putExtra("status", status).putExtra("type", "visit"));
        driver.idle();
    }

    /**
     * Formats a notification as "title|text", the same form CallTest.notifications uses.
     */
    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void runbgShowsAndDropsTheForegroundNotification() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        ServiceController<IncomingCallReceiver> keepAlive = Robolectric.buildService(IncomingCallReceiver.class).create().startCommand(0, 1);
        ServiceController<ForeGroundService> foreground = Robolectric.buildService(ForeGroundService.class).create().startCommand(0, 1);
        runbg(driver, "true");
        assertEquals("VisiApp|tap to see your visitors", text(shadowOf(keepAlive.get()).getLastForegroundNotification()));
        assertEquals("VisiApp|Tap to see visitor", text(shadowOf(foreground.get()).getLastForegroundNotification()));
        // Tapping the keep-alive notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(keepAlive.get()).getLastForegroundNotification()
                .contentIntent).getSavedIntent().getComponent().getClassName());
        runbg(driver, "false");
        assertTrue(shadowOf(keepAlive.get()).isForegroundStopped());
        assertTrue(shadowOf(foreground.get()).isForegroundStopped());
    }

    @Test
    public void theCallNotificationOpensTheCallAndItsButtonsAnswerIt() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        ServiceController<IncomingCallReceiver> keepAlive = Robolectric.buildService(IncomingCallReceiver.class).create().startCommand(0, 1);
        // The CallTest instance is used for ring and for the visit and controller that ring
        // stores.
        CallTest call = new CallTest();
        call.ring(driver);
        // During a call, the keep-alive service's foreground notification becomes the call notice,
        // with ACCEPT at index 0 and DENY at index 1.
        Notification notice = shadowOf(keepAlive.get()).getLastForegroundNotification();
        assertEquals("Ravi Kumar|Blue Dart", text(notice));
        assertEquals("ACCEPT", notice.actions[0].title.toString());
        assertEquals("DENY", notice.actions[1].title.toString());

        // a tap on the notification: DummyActivity hands on to the call screen
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(DummyActivity.class.getName(), tap.getComponent().getClassName());
        // DummyActivity finishes at once and starts the call screen.
        android.app.Activity dummy = driver.open(tap);
        assertTrue(dummy.isFinishing());
        assertEquals(CallerActivity.class.getName(), shadowOf(dummy).getNextStartedActivity().getComponent().getClassName());

        // DENY from the notification denies at once
        notice.actions[1].actionIntent.send();
        // Copied to a local because the next ring replaces call.visit, and the wait must check
        // this visit.
        StandInServer.Visit denied = call.visit;
        assertTrue(until(driver, () -> "reject".equals(driver.server.visit(denied.vk).state), 10000));
        assertEquals("reject", CallTest.visitorColumn(denied.vk, "type"));
        // The finished call is torn down before the next ring, so only one call screen is alive at
        // a time.
        call.call.pause().stop().destroy();

        // ACCEPT on the next call allows at once
        call.ring(driver);
        StandInServer.Visit allowed = call.visit;
        notice = shadowOf(keepAlive.get()).getLastForegroundNotification();
        notice.actions[0].actionIntent.send();
        assertTrue(until(driver, () -> "allow".equals(driver.server.visit(allowed.vk).state), 10000));
        assertEquals("allow", CallTest.visitorColumn(allowed.vk, "type"));
        // Accepting from the notification also finishes the call screen.
        assertTrue(call.call.get().isFinishing());
    }

    @Test
    public void theJobRestartsTheKeepAliveServiceWhenItIsNotRunning() throws Exception {
        CallTest.signedIn("false");
        // Only created, not started; the periodic job must be pending once the keep-alive service
        // exists.
        Robolectric.buildService(IncomingCallReceiver.class).create();
        JobInfo job = ctx.getSystemService(JobScheduler.class).getPendingJob(4382);
        assertEquals(BindService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());

        BindService service = Robolectric.buildService(BindService.class).create().get();
        ActivityManager manager = ctx.getSystemService(ActivityManager.class);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(ctx, IncomingCallReceiver.class);
        // The activity manager reports the keep-alive service as running, so the job must start
        // nothing.
        shadowOf(manager).setServices(List.of(running));
        // onStartJob gets null parameters; the outcome depends only on the running-service list
        // set above.
        service.onStartJob(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(manager).setServices(List.of());
        service.onStartJob(null);
        // With the list empty, the job starts ForeGroundService rather than IncomingCallReceiver
        // itself.
        assertEquals(ForeGroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
