package wyse.cis.visi.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wyse.cis.visi.CallTest.HOST;
import static wyse.cis.visi.CallTest.deliver;
import static wyse.cis.visi.CallTest.notifications;
import static wyse.cis.visi.CallTest.until;
import static wyse.cis.visi.CallTest.visitorColumn;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;
import wyse.cis.visi.ActivityBlocked;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.CallTest;
import wyse.cis.visi.CallerActivity;
import wyse.cis.visi.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MessageServiceTest {
    /**
     * The Robolectric application; the tests read preferences, the content resolver and the
     * notification manager through it.
     */
    final Context ctx = RuntimeEnvironment.getApplication();

    app.core.AppDatabase db() {
        return app.core.ui.AppUtils.getInstance().getDatabase(ctx);
    }

    /** The host answers the call on another of its devices: that device's line reaches the socket server. */
    static void answerElsewhere(AppDriver driver, String line) throws Exception {
        // One UTF-8 line ending in a newline goes to the server's socket port, as another device
        // of the host would send it, and the socket is closed at once.
        try (Socket socket = new Socket(driver.server.socketIp(), driver.server.socket.port())) {
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Waits until the server has recorded the line, so the answer is in place before the test
        // delivers the call's push; the wait fails after 10 seconds.
        assertTrue(until(driver, () -> driver.server.socket.received.contains(line), 10000));
    }

    /**
     * getNextStartedActivity removes the intent from Robolectric's queue, so each call sees the
     * following one; null means nothing is queued.
     */
    String startedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void aCallNoLongerValidIsStoredAsMissedAllowedOrDenied() throws Exception {
        // The server ends the first call itself; the second and third are answered from another
        // device with lines made of ALW or DEC, the visit's key, the Base64 of NO_MESSAGE and its
        // vk.
        AppDriver driver = CallTest.signedIn("false");
        StandInServer.Visit missed = driver.server.ring(HOST, "Ravi Kumar", "Blue Dart", "9123456780", "Parcel");
        driver.server.endCall(missed.vk);
        StandInServer.Visit allowed = driver.server.ring(HOST, "Meera Das", "Acme", "9000000001", "Meeting");
        answerElsewhere(driver, "ALW:" + allowed.key + ":" + StandInServer.b64("NO_MESSAGE") + ":" + allowed.vk);
        StandInServer.Visit denied = driver.server.ring(HOST, "Sunil Rao", "", "9000000002", "Sales");
        answerElsewhere(driver, "DEC:" + denied.key + ":" + StandInServer.b64("NO_MESSAGE") + ":" + denied.vk);

        // each push is handled before the next (a notification's id is the time it is posted)
        String[] expected = {"1", "Missed visit|You missed visit to Ravi Kumar", "3", "Meera Das|You allowed visit to Meera Das",
                "0", "Sunil Rao|You denied visit to Sunil Rao"};
        List<StandInServer.Visit> visits = List.of(missed, allowed, denied);
        // expected holds pairs: expected[2*i] is the visitorAction stored for visit i and
        // expected[2*i+1] its notification as title|text; for i = 1 these are "3" and "Meera
        // Das|You allowed visit to Meera Das".
        for (int i = 0; i < 3; i++) {
            StandInServer.Visit visit = visits.get(i);
            String notice = expected[2 * i + 1];
            deliver(visit.push);
            assertTrue(until(driver, () -> notifications().contains(notice), 10000));
            assertEquals(expected[2 * i], visitorColumn(visit.vk, "visitorAction"));
        }
        // None of the three pushes may have opened a screen.
        assertNull(startedActivity());
    }

    @Test
    public void eachNotificationTapCarriesItsOwnExtras() throws Exception {
        // a missed-call notification, then an inbox card's: tapping the card's opens the main screen with that card
        AppDriver driver = CallTest.signedIn("false");
        StandInServer.Visit missed = driver.server.ring(HOST, "Ravi Kumar", "Blue Dart", "9123456780", "Parcel");
        driver.server.endCall(missed.vk);
        deliver(missed.push);
        assertTrue(until(driver, () -> notifications().contains("Missed visit|You missed visit to Ravi Kumar"), 10000));
        java.util.Map<String, String> card = driver.server.addNotification(HOST, "Water supply", "No water from 2 to 4 pm", "Admin", false, "");
        deliver(card);
        assertTrue(until(driver, () -> notifications().contains("Water supply|No water from 2 to 4 pm"), 10000));

        // Empties the queue of started activities, so the next one read is the one the tap starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the screens the pushes opened
        }
        // Only the card's notification is tapped, picked by its title; the missed-call one is left
        // alone.
        for (android.app.Notification n : shadowOf(ctx.getSystemService(android.app.NotificationManager.class)).getAllNotifications()) {
            if ("Water supply".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))) {
                n.contentIntent.send();
            }
        }
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap must carry the card's own nId and view "true", not the extras of the missed-call
        // notification posted before it.
        assertEquals(card.get("nId"), tap.getStringExtra("nId"));
        assertEquals("true", tap.getStringExtra("view"));
    }

    @Test
    public void theAlivePushAnswersAndUploadsTheLog() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        // The server files alive answers and logs under the device's Android ID, so the test fixes
        // it to look them up.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        deliver(driver.server.alivePush(HOST));
        // On failure the message shows the alive map.
        assertTrue(String.valueOf(driver.server.alive), until(driver, () -> driver.server.alive.containsKey("a1b2c3d4e5f60718"), 10000));
        assertTrue(until(driver, () -> driver.server.logs.containsKey("a1b2c3d4e5f60718"), 10000));
        assertTrue(driver.server.logs.get("a1b2c3d4e5f60718").stream().anyMatch(l -> l.startsWith("SEND_LOG_REQUEST,")));
    }

    @Test
    public void vcheckAndScheduledPushesNotifyAndSync() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        // With the caller's number always allowed, the ring's push carries callAction vcheck, and
        // the app must store the visitor with type allow and post name|company without anyone
        // answering.
        driver.server.host(HOST).alwaysAllowed.add("9123456780");
        StandInServer.Visit visit = driver.server.ring(HOST, "Ravi Kumar", "Blue Dart", "9123456780", "Parcel");
        assertEquals("vcheck", visit.push.get("callAction"));
        deliver(visit.push);
        assertTrue(until(driver, () -> "allow".equals(visitorColumn(visit.vk, "type")), 10000));
        assertTrue(until(driver, () -> notifications().contains("Ravi Kumar|Blue Dart"), 10000));

        StandInServer.Invite invite = driver.server.addInvite(HOST, "Meera Das", "9000000001", "Acme", "Meeting",
                System.currentTimeMillis());
        // The meeting is stored locally as pending with the invite's sid, start and txid, so the
        // arrive push for that sid can find it; afterwards the newest meetings row must read
        // completed.
        db().insertMeeting("Meera Das", "Acme", "", "pending", invite.sid, "9000000001", "Meeting", invite.start, "{}", invite.txid);
        deliver(driver.server.arrive(invite.sid));
        assertTrue(until(driver, () -> notifications().contains("Meera Das|Acme"), 10000));
        assertTrue(until(driver, () -> {
            try (Cursor c = db().queryTableDescending("meetings")) {
                return c.moveToFirst() && "completed".equals(c.getString(c.getColumnIndex("type")));
            }
        }, 10000));
        // After the vcheck and arrive pushes the server must have seen exactly two
        // syncvisitors.php requests.
        assertTrue(until(driver, () -> driver.server.requestsTo("syncvisitors.php").size() == 2, 10000));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "SCHEDULED_VISIT_REFRESH".equals(i.getAction())));
    }

    @Test
    public void aNotificationPushStoresTheCardAndBlockstatusBlocksOrUnblocks() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        deliver(driver.server.addNotification(HOST, "Water supply", "No water from 2 to 4 pm", "Admin", false, ""));
        // The card push must store exactly one notifications row, post it as title|text and
        // broadcast REFRESH_NOTIFICATION.
        assertTrue(until(driver, () -> db().countRows("notifications") == 1, 10000));
        assertTrue(until(driver, () -> notifications().contains("Water supply|No water from 2 to 4 pm"), 10000));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "REFRESH_NOTIFICATION".equals(i.getAction())));

        // The block checks run with the static flag on; it is turned off again at the end of the
        // test.
        app.core.AppUtils.enabled = true;
        // A block push must set blockstatus "true" in the settings preferences, start
        // ActivityBlocked and set isBlocked on the singleton.
        deliver(driver.server.blockAccount(HOST, "Dues pending"));
        assertTrue(until(driver, () -> "true".equals(ctx.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("blockstatus", "")), 10000));
        assertTrue(until(driver, () -> ActivityBlocked.class.getName().equals(startedActivity()), 10000));
        assertTrue(app.core.ui.AppUtils.getInstance().isBlocked);
        // The approve push undoes the block: an Account active notification, a single account row
        // with status "false", blockstatus "false" and isBlocked cleared.
        deliver(driver.server.approve(HOST));
        assertTrue(until(driver, () -> notifications().contains("Account active|Your account is active now."), 10000));
        assertTrue(until(driver, () -> {
            try (Cursor c = db().queryTableDescending("account")) {
                return c.getCount() == 1 && c.moveToFirst() && "false".equals(c.getString(c.getColumnIndex("status")));
            }
        }, 10000));
        assertEquals("false", ctx.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("blockstatus", ""));
        assertTrue(!app.core.ui.AppUtils.getInstance().isBlocked);
        app.core.AppUtils.enabled = false;
    }

    @Test
    public void aTestCallOpensTheCallScreenWithTheDemoVisitor() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        // Asks the server's testcall.php for a test call, posting the host id as JSON as the host
        // would.
        HttpURLConnection post = (HttpURLConnection) new URL("https://" + StandInServer.HOST + "/api/v1/testcall.php").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"hostid\":\"" + HOST + "\",\"type\":\"testcall\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // The newest push to the host is taken to be the one the test call made.
        List<java.util.Map<String, String>> pushes = driver.server.pushesTo(HOST);
        deliver(pushes.get(pushes.size() - 1));
        // peekNextStartedActivity only looks, so the wait leaves the intent for
        // getNextStartedActivity to take.
        assertTrue(until(driver, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CallerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(AppDriver.texts(driver.open(intent)).contains("Demo Visitor"));
        // After the test call, user 1's testcall column must read "false".
        try (Cursor c = db().getUserById(1)) {
            assertTrue(c.moveToFirst());
            assertEquals("false", c.getString(c.getColumnIndex("testcall")));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSyncAnswerItCannotReadSendsErrorWithItsType() throws Exception {
        AppDriver driver = CallTest.signedIn("false");
        driver.server.host(HOST).alwaysAllowed.add("9123456780");
        StandInServer.Visit visit = driver.server.ring(HOST, "Ravi Kumar", "Blue Dart", "9123456780", "Parcel");
        // an older server: its visitor records have no vtype
        java.lang.reflect.Field field = StandInServer.class.getDeclaredField("endpoints");
        field.setAccessible(true);
        // The server's private endpoints map is reached by reflection, and syncvisitors.php is
        // wrapped: the original still answers, then vtype is removed from every record it returns.
        java.util.Map<String, StandInServer.Endpoint> endpoints = (java.util.Map<String, StandInServer.Endpoint>) field.get(driver.server);
        StandInServer.Endpoint sync = endpoints.get("syncvisitors.php");
        endpoints.put("syncvisitors.php", call -> {
            org.json.JSONArray records = (org.json.JSONArray) sync.answer(call);
            for (int i = 0; i < records.length(); i++) {
                records.getJSONObject(i).remove("vtype");
            }
            return records;
        });
        try {
            deliver(visit.push);
            // The app must answer records it cannot read with an ERROR broadcast; the first such
            // broadcast is checked.
            assertTrue(until(driver, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .anyMatch(i -> "ERROR".equals(i.getAction())), 10000));
            Intent error = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                    .filter(i -> "ERROR".equals(i.getAction())).findFirst().get();
            // what the inbox tab (NotificationFragment) reads to choose its message
            assertEquals("error", error.getStringExtra("type"));
        } finally {
            // Put back in finally, so the original endpoint returns even when an assertion fails.
            endpoints.put("syncvisitors.php", sync);
        }
    }
}
