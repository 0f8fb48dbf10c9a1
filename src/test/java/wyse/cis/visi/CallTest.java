/*
 * Drives a visitor call from end to end: a signed-in host, a push that opens CallerActivity, and
 * the host's answers going back over the socket and HTTP. The static helpers are shared with
 * KeepAliveTest. signedIn prepares the preferences, the user row and the running keep-alive
 * service; deliver hands a push to MessageService; runStartedServices does Android's job of
 * running the services that were started; until and next wrap waits around it. ring needs signedIn
 * first, and it stores the visit, the activity controller and the opening time in fields that
 * later steps of a test read. Each answer is checked in three places: the socket lines, the
 * server's visit state and the local visitors row.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.server.StandInServer;
import wyse.cis.visi.services.MessageService;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    /**
     * The host's mobile is the account key everywhere: in preferences, in the user row, on the
     * server and inside the socket's END lines.
     */
    public static final String HOST = "9876543210";
    final Context ctx = RuntimeEnvironment.getApplication();

    /** A fresh process of a host who signed in (the user row and preferences sign-in leaves), socket at the server. */
    public static AppDriver signedIn(String autoresp) {
        AppDriver driver = new AppDriver();
        Context ctx = RuntimeEnvironment.getApplication();
        // Reset to false here, and again before every later ring in the tests, so a value left by
        // an earlier call does not carry over.
        app.core.AppUtils.allowed = false;
        driver.server.addHost(HOST, "Asha Rao", "Acme", "1234");
        // SERVER_IP and SERVER_PORT point the app's socket at driver.server's socket; without them
        // the call lines would not reach the server the tests read.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("USER_MOBILE", HOST)
                .putString("login", "true").putString("SERVER_IP", driver.server.socketIp())
                .putString("SERVER_PORT", String.valueOf(driver.server.socket.port())).commit();
        // Only autoresp varies between tests ("false" or "autodeny"); the other positional values
        // are fixed for every signed-in host.
        app.core.ui.AppUtils.getInstance().getDatabase(ctx).insertUser("Asha Rao", "", HOST, "Acme", "", "", "1234",
                "1", "", "1", autoresp, "", "false", "K1", "false");
        // the keep-alive service already runs, as after boot, so it hears the call's RUNBG
        app.core.AppUtils.startServiceCompat();
        // Robolectric only records service starts, so the service that startServiceCompat asked
        // for is run here.
        runStartedServices();
        return driver;
    }

    /** The server's push reaches the device: Firebase starts MessageService with the message's data. */
    public static void deliver(Map<String, String> data) {
        // setClass targets MessageService directly, because no Firebase runtime routes the action;
        // each map entry becomes a string extra.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(RuntimeEnvironment.getApplication(),
                MessageService.class);
        data.forEach(intent::putExtra);
        Robolectric.buildService(MessageService.class, intent).create().startCommand(0, 1);
    }

    /** Runs the services the app started, as Android would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes one entry each time, so the loop runs until the queue is
        // empty, including services that a just-run service starts in turn.
        for (Intent next; (next = shadow.getNextStartedService()) != null; ) {
            try {
                // Only explicit intents are handled: the class is loaded by its component name,
                // and a class that cannot be found becomes an IllegalStateException that fails the
                // test.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                Robolectric.buildService(type, next).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Waits as AppDriver.waitFor does, with the services the app starts meanwhile run. */
    public static boolean until(AppDriver driver, java.util.function.BooleanSupplier condition, long millis) {
        // Running services inside the condition means a service started during the wait (for
        // example one started by a push) has run before the condition is checked again.
        return driver.waitFor(() -> {
            runStartedServices();
            return condition.getAsBoolean();
        }, millis);
    }

    /** The next activity the app opens, with the services it starts meanwhile run. */
    static Activity next(AppDriver driver, long millis) throws Exception {
        // Looks both at the application and at driver.current, because an activity started from
        // the current screen is recorded on that activity's shadow; once a start is seen, follow
        // needs only a short 100 ms.
        until(driver, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
                || driver.current != null && shadowOf(driver.current).peekNextStartedActivity() != null, millis);
        return driver.follow(100);
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * string exactly, or null if there is none.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String visitorColumn(String vk, String column) {
        // Reads one column from the first visitor row with this key and returns null when no row
        // exists; try-with-resources closes the cursor on every path.
        try (Cursor c = app.core.ui.AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication()).getVisitorsByKey(vk)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /**
     * Set by ring for the current call: the server's visit, the controller used to drive the
     * screen's lifecycle later, and the elapsedRealtime when it opened.
     */
    StandInServer.Visit visit;
    org.robolectric.android.controller.ActivityController<CallerActivity> call;
    long opened;

    /** A visitor rings: the push opens the call screen with the visitor, the socket says REC, the server marks it. */
    CallerActivity ring(AppDriver driver) throws Exception {
        // getNextStartedActivity removes as it reads, so this empty loop drains the queue before
        // the push is delivered.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens an earlier call opened
        }
        visit = driver.server.ring(HOST, "Ravi Kumar", "Blue Dart", "9123456780", "Parcel for you");
        deliver(visit.push);
        // ForeGroundService starts (and hears RUNBG) before the server's answer can come back on the main thread
        for (int i = 0; i < 2000 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() == null; i++) {
            Thread.sleep(5);
        }
        runStartedServices();
        // The push opens the call screen asynchronously, so this waits up to 10 s for that start
        // to be recorded.
        until(driver, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallerActivity.class.getName(), intent.getComponent().getClassName());
        // The 120 s timeout case at the end of the timeout test counts from this moment.
        opened = android.os.SystemClock.elapsedRealtime();
        call = Robolectric.buildActivity(CallerActivity.class, intent).setup();
        // next() looks at driver.current for activities started from this screen.
        driver.current = call.get();
        StandInServer.Visit v = visit;
        // The received socket lines are the failure message, so a failed wait shows what did
        // arrive; both the REC line carrying key and vk and the server state "received" must hold.
        assertTrue(driver.server.socket.received.toString(), until(driver, () -> driver.server.socket.received.contains(
                "REC:" + v.key + ":" + v.vk) && "received".equals(driver.server.visit(v.vk).state), 10000));
        return call.get();
    }

    /** The notifications posted so far, as "title|text" on a channel Android has (others are dropped). */
    public static java.util.List<String> notifications() {
        // Only notifications whose channel exists on the manager are kept; one with a null or
        // unknown channel is skipped, because Android would not show it.
        android.app.NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        java.util.List<String> found = new java.util.ArrayList<>();
        for (android.app.Notification n : shadowOf(manager).getAllNotifications()) {
            if (n.getChannelId() != null && manager.getNotificationChannel(n.getChannelId()) != null) {
                found.add(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "|"
                        + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        return found;
    }

    @Test
    public void aVisitorsCallRingsTheHost() throws Exception {
        AppDriver driver = signedIn("false");
        // Ratings of 4 and 5 give the average 4.5 that the screen must show.
        driver.server.ratings.put("9123456780", new java.util.ArrayList<>(java.util.List.of(4f, 5f)));
        CallerActivity screen = ring(driver);
        java.util.List<String> texts = AppDriver.texts(screen);
        assertTrue(texts.toString(), texts.contains("Ravi Kumar"));
        assertTrue(texts.contains("9123456780"));
        assertTrue(texts.contains("Blue Dart"));
        assertTrue(texts.contains("Parcel for you"));
        assertTrue(texts.contains("4.5"));
        // on a 320x470 dp screen the buttons at the bottom cover none of the visitor's lines
        assertEquals(java.util.List.of(), AppDriver.cutTexts(screen.getWindow().getDecorView(),
                (View) screen.findViewById(R.id.callBtn).getParent()));
        // The local visitor row reads "receive" once the screen has taken the call and before the
        // host answers.
        assertEquals("receive", visitorColumn(visit.vk, "type"));
        assertTrue(driver.server.requestsTo("callstate.php").toString().contains("action=REC"));
        // no junk line before the real one
        assertTrue(driver.server.socket.received.toString(), driver.server.socket.received.stream().noneMatch(l -> l.startsWith("[B@")));
    }

    /**
     * Fails with the text as the message when no view has that text or when the click finds no
     * listener (performClick returns false).
     */
    static void click(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        assertTrue(text, view != null && view.performClick());
    }

    /**
     * The latest dialog shown by any activity; the confirm dialog and the message dialog are both
     * read through this.
     */
    static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    @Test
    public void allowLetsTheVisitorInAndTheHostCanRateThem() throws Exception {
        AppDriver driver = signedIn("false");
        CallerActivity screen = ring(driver);
        click(screen, "ALLOW");
        // ALLOW opens a confirm dialog first; its allowBtn is the confirming button for both allow
        // and deny, as the deny test shows.
        assertEquals("Confirm allow", ((TextView) dialog().findViewById(R.id.alerttext)).getText().toString());
        dialog().findViewById(R.id.allowBtn).performClick();
        assertTrue(until(driver, () -> "allow".equals(driver.server.visit(visit.vk).state), 10000));
        // No message was typed, so the reply field in the ALW line is NO_MESSAGE encoded with
        // StandInServer.b64.
        assertTrue(driver.server.socket.received.contains("ALW:" + visit.key + ":"
                + StandInServer.b64("NO_MESSAGE") + ":" + visit.vk));
        assertEquals("allow", visitorColumn(visit.vk, "type"));
        // visitorAction is "3" after an allow and "0" after a deny, as the deny and auto-response
        // tests also check.
        assertEquals("3", visitorColumn(visit.vk, "visitorAction"));

        Activity access = next(driver, 10000);
        assertTrue(String.valueOf(access), access instanceof AccessActivity);
        assertTrue(AppDriver.texts(access).containsAll(java.util.List.of("Access granted", "Ravi Kumar")));
        click(access, "Rate visitor");
        Activity rating = next(driver, 10000);
        assertTrue(String.valueOf(rating), rating instanceof RatingActivity);
        // The rating screen gets the visit's key, the visitor's mobile and the host's mobile as
        // extras.
        assertEquals(visit.vk, rating.getIntent().getStringExtra("vk"));
        assertEquals("9123456780", rating.getIntent().getStringExtra("mobile"));
        assertEquals(HOST, rating.getIntent().getStringExtra("hmobile"));
    }

    @Test
    public void theFirstCallAfterASignInIsAnswered() throws Exception {
        // Unlike signedIn, this signs in through the app, so the socket address can only come from
        // what the profile's answer stores.
        AppDriver driver = new AppDriver();
        driver.server.addHost(HOST, "Asha Rao", "Acme", "1234");
        SignInTest.signIn(driver, HOST, "1234");
        assertTrue(driver.follow(10000) instanceof ProfileActivity);
        // the profile's answer tells the socket's address before a call could dial the code's default
        assertTrue(driver.waitFor(() -> driver.server.socketIp().equals(SignInTest.prefs().getString("SERVER_IP", "")), 10000));
        // Confirms the dialog the profile screen shows, which moves the app on to the main screen.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(driver.follow(10000) instanceof MainActivity);
        click(ring(driver), "ALLOW");
        dialog().findViewById(R.id.allowBtn).performClick();
        assertTrue(until(driver, () -> "allow".equals(driver.server.visit(visit.vk).state), 10000));
        assertTrue(driver.server.socket.received.contains("ALW:" + visit.key + ":"
                + StandInServer.b64("NO_MESSAGE") + ":" + visit.vk));
        // The address the app used for the call is the test server's socket.
        assertEquals(driver.server.socketIp(), app.core.AppUtils.serverIp);
    }

    @Test
    public void denyTurnsTheVisitorAway() throws Exception {
        AppDriver driver = signedIn("false");
        CallerActivity screen = ring(driver);
        click(screen, "DENY");
        assertEquals("Confirm deny", ((TextView) dialog().findViewById(R.id.alerttext)).getText().toString());
        dialog().findViewById(R.id.allowBtn).performClick();
        assertTrue(until(driver, () -> "reject".equals(driver.server.visit(visit.vk).state), 10000));
        assertTrue(driver.server.socket.received.contains("DEC:" + visit.key + ":"
                + StandInServer.b64("NO_MESSAGE") + ":" + visit.vk));
        assertEquals("reject", visitorColumn(visit.vk, "type"));
        assertEquals("0", visitorColumn(visit.vk, "visitorAction"));
        Activity access = next(driver, 10000);
        assertTrue(String.valueOf(access), access instanceof AccessActivity);
        assertTrue(AppDriver.texts(access).contains("Access denied"));
    }

    @Test
    public void aMessageReplyGoesWithTheAllowOrDeny() throws Exception {
        AppDriver driver = signedIn("false");
        CallerActivity screen = ring(driver);
        click(screen, "MESSAGE");
        // Tapping MESSAGE sends an MSG line at once, before any reply has been typed.
        assertTrue(until(driver, () -> driver.server.socket.received.contains("MSG:" + visit.key + ":" + visit.vk), 10000));
        android.widget.AutoCompleteTextView text = dialog().findViewById(R.id.textMsg);
        // The suggestion list holds exactly the default messages.
        assertEquals(CallerActivity.defaultMessages.length, text.getAdapter().getCount());
        text.setText("Leave it at the gate");
        dialog().findViewById(R.id.sendBtn).performClick();
        assertEquals("Leave it at the gate", ((TextView) dialog().findViewById(R.id.yourmessage)).getText().toString());
        // The reply that was sent is saved as a single row in replies.
        assertEquals(1, app.core.ui.AppUtils.getInstance().getDatabase(ctx).countRows("replies"));
        View decor = dialog().getWindow().getDecorView();
        // The message dialog has its own ALLOW and DENY; here DENY ends the call with the typed
        // reply attached, and no confirm dialog is clicked.
        assertTrue(withText(decor, "ALLOW") != null && withText(decor, "DENY").performClick());
        assertTrue(until(driver, () -> "reject".equals(driver.server.visit(visit.vk).state), 10000));
        assertEquals("Leave it at the gate", driver.server.visit(visit.vk).reply);
        // A deny that carries a message is stored as "rejectmsg" rather than "reject".
        assertEquals("rejectmsg", visitorColumn(visit.vk, "type"));
        Activity access = next(driver, 10000);
        assertTrue(access instanceof AccessActivity);
        // the visit's key, which rating the visitor from there sends
        assertEquals(visit.vk, access.getIntent().getStringExtra("vk"));
    }

    @Test
    public void callBackDialsTheVisitorOnceCallPhoneIsGranted() throws Exception {
        AppDriver driver = signedIn("false");
        CallerActivity screen = ring(driver);
        click(screen, "CALL");
        // without CALL_PHONE the permission is asked and nothing is sent
        assertTrue(java.util.Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.CALL_PHONE));
        // With the permission granted, the second tap takes the path that sends MCL and opens the
        // dialer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        click(screen, "CALL");
        assertTrue(until(driver, () -> driver.server.socket.received.contains("MCL:" + visit.key + ":" + visit.vk), 10000));
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:9123456780", dial.getDataString());
        // After a call back, the call button stays hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.callBtn).getVisibility());
    }

    @Test
    public void theVisitorLeavingOrTheEndcallPushEndsTheScreen() throws Exception {
        AppDriver driver = signedIn("false");
        CallerActivity screen = ring(driver);
        // the visitor walks away: the server's END:vk on the socket ends the call; unanswered, it is a missed visitor
        driver.server.endCall(visit.vk);
        assertTrue(until(driver, screen::isFinishing, 10000));
        // The screen finishes on its own; driving the controller through pause, stop and destroy
        // runs its teardown, and only then is the END line with HOST_APP_CLOSE awaited.
        call.pause().stop().destroy();
        assertTrue(notifications().toString(), notifications().contains("Ravi Kumar|Missed visitor from Blue Dart"));
        String vk = visit.vk;
        assertTrue(driver.server.socket.received.toString(), until(driver, () -> driver.server.socket.received
                .contains("END:" + HOST + ":HOST_APP_CLOSE:" + visit.key + ":" + vk), 10000));
        // The server records who ended the call: VISITOR here, and RECEIVER_END when the host's
        // app ends it.
        assertEquals("VISITOR", driver.server.visit(vk).endedBy);

        // the "endcall" push on a ringing screen: the host's app ends the call itself and goes to the main screen
        screen = ring(driver);
        // The endcall push carries only the call action and the visitor key.
        deliver(Map.of("callAction", "endcall", "visitorKey", visit.vk));
        CallerActivity ringing = screen;
        assertTrue(until(driver, ringing::isFinishing, 10000));
        assertTrue(until(driver, () -> "RECEIVER_END".equals(driver.server.visit(visit.vk).endedBy), 10000));
        // Ending the call from the push also opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aCallScreenWithNoVisitorLeavesForTheMainScreen() throws Exception {
        signedIn("false");
        // a fresh process knows no ringing visitor (Android restores the screen from the recent apps)
        CallerActivity screen = Robolectric.buildActivity(CallerActivity.class).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAutoResponseAndTheTimeoutEndTheCall() throws Exception {
        AppDriver driver = signedIn("autodeny");
        CallerActivity screen = ring(driver);
        // With autodeny, the call is rejected without any click, and the reply the server gets is
        // the fixed auto-response text.
        assertTrue(until(driver, () -> "reject".equals(driver.server.visit(visit.vk).state), 10000));
        assertTrue(screen.isFinishing());
        assertEquals("reject", visitorColumn(visit.vk, "type"));
        assertEquals("0", visitorColumn(visit.vk, "visitorAction"));
        assertEquals("auto respond from host", driver.server.visit(visit.vk).reply);
        // The expected text has two spaces before the company, matching the notice the app posts.
        assertTrue(until(driver, () -> notifications().contains("Ravi Kumar|Visit auto denied to  Blue Dart"), 10000));
        call.pause().stop().destroy();

        // autoresp is changed both in preferences and in the user row, so the next ring sees
        // autoallow whichever of the two it reads.
        ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("autoresp", "autoallow").commit();
        app.core.ui.AppUtils.getInstance().getDatabase(ctx).updateUserValue(HOST, "autoresp", "autoallow");
        app.core.AppUtils.allowed = false;
        screen = ring(driver);
        assertTrue(until(driver, () -> "allow".equals(driver.server.visit(visit.vk).state), 10000));
        assertEquals("allow", visitorColumn(visit.vk, "type"));
        assertEquals("3", visitorColumn(visit.vk, "visitorAction"));
        call.pause().stop().destroy();

        // neither: after 60 s the screen ends the call (END RECEIVER_END)
        app.core.ui.AppUtils.getInstance().getDatabase(ctx).updateUserValue(HOST, "autoresp", "false");
        app.core.AppUtils.allowed = false;
        screen = ring(driver);
        // Moves the main looper's clock 61 s, just past the 60 s after which a visible, unanswered
        // screen ends the call.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(screen.isFinishing());
        assertTrue(until(driver, () -> "RECEIVER_END".equals(driver.server.visit(visit.vk).endedBy), 10000));
        call.pause().stop().destroy();

        // a screen the host left (stopped: no auto response) ends at the 120 s CallTimer, with "Visitor from" notices
        app.core.AppUtils.allowed = false;
        screen = ring(driver);
        call.pause().stop();
        // 119 s after the screen opened (the waits since moved the app's clock by the time they took)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(opened + 119000 - android.os.SystemClock.elapsedRealtime()));
        // The idle above is measured from opened: if the screen opened at 1000 ms and the clock
        // now reads 21000 ms, it idles 1000 + 119000 - 21000 = 99000 ms and lands 1 s before the
        // 120 s timer. At that point the screen is still open but the notice is already posted,
        // and the next 2 s pass the mark.
        assertTrue(!screen.isFinishing());
        assertTrue(notifications().contains("Ravi Kumar|Visitor from Blue Dart"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(screen.isFinishing());
        assertTrue(until(driver, () -> "RECEIVER_END".equals(driver.server.visit(visit.vk).endedBy), 10000));
    }
}
