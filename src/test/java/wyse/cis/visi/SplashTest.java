/*
 * Tests the launch path once a sign-in is already stored. signedInThenColdStart signs a host in on
 * one AppDriver, then builds a second AppDriver, puts the same Host object into its server and
 * launches, so the splash must route from stored state alone. Each test then changes fields on
 * that shared Host or on the server before a further launch. It checks what ends up in shared
 * preferences, the app database and the static fields of both AppUtils classes. started and next
 * drain the activities a given activity started, and started keeps polling through driver.waitFor
 * until enough have arrived or the time runs out.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static wyse.cis.visi.SignInTest.MOBILE;
import static wyse.cis.visi.SignInTest.nextStarted;
import static wyse.cis.visi.SignInTest.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.SocketClient;
import app.core.ui.AppUtils;
import standin.server.StandInServer.Host;

/** The splash with a host stored by an earlier sign-in: the session it restores and the server's settings. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    /** Signs a host in, then starts the app again in a new process: the splash reads the stored host. */
    private static AppDriver signedInThenColdStart() throws Exception {
        AppDriver driver = new AppDriver();
        // addHost returns the server's Host record; the apptype and accountId set on it next are
        // what the tests later expect as appType and the acid preference.
        Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        host.apptype = "house";
        host.accountId = "ACME01";
        // A first sign-in ends on ProfileActivity, and only after it is there a stored host for
        // the splash to find.
        assertEquals(ProfileActivity.class.getName(), next(driver, SignInTest.signIn(driver, MOBILE, "4321")));
        // The second driver's server gets the very same Host object, so later edits to that object
        // in a test change what this server answers.
        driver = new AppDriver();
        driver.server.hosts.put(MOBILE, host);
        Activity splash = driver.launch();
        // With a stored host the splash goes straight to MainActivity rather than to sign-in.
        assertEquals(MainActivity.class.getName(), next(driver, splash));
        return driver;
    }

    /** The app's activities this one starts, until there are count of them or the time is up. */
    static List<String> started(AppDriver driver, Activity activity, int count, long millis) {
        List<String> names = new ArrayList<>();
        // Each poll drains every queued intent, so an intent is counted once across polls, and
        // intents with no component are skipped. The list is returned even when count was not
        // reached, so callers assert on its contents.
        driver.waitFor(() -> {
            for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null) {
                    names.add(i.getComponent().getClassName());
                }
            }
            return names.size() >= count;
        }, millis);
        return names;
    }

    /**
     * Class name of the next activity started from activity via SignInTest.nextStarted; the
     * started intent must name an explicit component.
     */
    private static String next(AppDriver driver, Activity activity) {
        return nextStarted(driver, activity).getComponent().getClassName();
    }

    @Test
    public void aStoredHostOpensTheMainScreenAndTheServersAnswerIsApplied() throws Exception {
        AppDriver driver = signedInThenColdStart();
        Host host = driver.server.host(MOBILE);
        // the cold start fills the session from user row 1 and the prefs
        assertEquals(MOBILE, AppUtils.getInstance().hostMobile);
        assertEquals("Asha Rao", AppUtils.getInstance().hostName);
        // hostId is a static field of app.core.AppUtils, a different class from the
        // app.core.ui.AppUtils singleton imported above.
        assertEquals(MOBILE, app.core.AppUtils.hostId);
        assertEquals("house", AppUtils.getInstance().appType);
        // Before any server answer, auth holds encodeAndHash of the PIN; after the next launch it
        // holds host.key, checked further down.
        assertEquals(app.core.AppUtils.encodeAndHash("4321"), prefs().getString("auth", ""));
        assertEquals("true", prefs().getString("login", ""));

        // the app is opened again while its process lives: the device token goes to the server
        host.kioskid = "K777";
        host.customApp = "[{\"id\":\"Home\"}]";
        Activity splash = driver.launch();
        assertEquals(MainActivity.class.getName(), next(driver, splash));
        // Waiting for kioskid is the only synchronisation here; the checks after it rely on the
        // rest of the answer being stored by then.
        assertTrue(driver.waitFor(() -> prefs().getString("kioskid", "").equals("K777"), 10000));
        // The first updateuser.php request must carry the devicetk type together with this host's
        // uid.
        assertTrue(driver.server.requestsTo("updateuser.php").get(0).contains("type=devicetk&uid=" + MOBILE));
        assertEquals(host.key, prefs().getString("auth", ""));
        assertEquals("ACME01", prefs().getString("acid", ""));
        assertEquals(host.customApp, prefs().getString("custom_app", ""));
        assertEquals("false", prefs().getString("blockstatus", ""));
        // The server's kioskid is also written back into user row 1, the row the session was
        // restored from.
        try (Cursor user = AppUtils.getInstance().getDatabase(splash).getUserById(1)) {
            assertTrue(user.moveToFirst());
            assertEquals("K777", user.getString(user.getColumnIndex("kioskid")));
        }
        // The newest settings row holds a JSON string; its port is the server socket's port as a
        // string, and isbg is the string false.
        try (Cursor settings = AppUtils.getInstance().getDatabase(splash).queryTableDescending("settings")) {
            assertTrue(settings.moveToFirst());
            JSONObject setting = new JSONObject(settings.getString(settings.getColumnIndex("setting")));
            assertEquals(String.valueOf(driver.server.socket.port()), setting.getString("port"));
            assertEquals("false", setting.getString("isbg"));
        }
    }

    @Test
    public void theLauncherAfterASignInInTheSameProcessOpensTheMainScreen() throws Exception {
        // Unlike the other tests, no new AppDriver is made between sign-in and launch, so the
        // launcher runs in the same process as the sign-in.
        AppDriver driver = new AppDriver();
        driver.server.addHost(MOBILE, "Asha Rao", "Acme", "4321");
        assertEquals(ProfileActivity.class.getName(), next(driver, SignInTest.signIn(driver, MOBILE, "4321")));
        assertEquals(MainActivity.class.getName(), next(driver, driver.launch()));
    }

    @Test
    public void theServersAddressesAreWhatTheRequestsAndTheSocketUse() throws Exception {
        AppDriver driver = signedInThenColdStart();
        // dns and urlType are set after the cold start, so only the next launch's answer can carry
        // them into app.core.AppUtils.host and the urlSchme preference.
        driver.server.dns = "logs.example";
        driver.server.urlType = "http";
        driver.launch();
        assertTrue(driver.waitFor(() -> app.core.AppUtils.host.equals("logs.example"), 10000));
        assertEquals("http", prefs().getString("urlSchme", ""));
        // "http" is always raised to https
        assertEquals("https://logs.example/api/v1/x.php", app.core.AppUtils.baseUriBuilder().appendPath("x.php").build().toString());
        // SERVER_IP is the socket address the server reports, kept apart from the dns host that
        // the HTTP requests use.
        assertEquals(driver.server.socketIp(), prefs().getString("SERVER_IP", ""));

        // SocketClient is a singleton; connecting it must reach the server's socket, counted as
        // one connected host, on the port stored from the answer.
        SocketClient client = SocketClient.getInstance();
        client.connect(RuntimeEnvironment.getApplication());
        try {
            assertTrue(driver.waitFor(() -> driver.server.socket.connectedHosts() == 1, 10000));
            assertEquals(driver.server.socket.port(), app.core.AppUtils.port);
        } finally {
            // Disconnecting and disposing the connector run even when an assertion fails, so the
            // singleton keeps no live connection into later tests.
            client.disconnect();
            client.connector.dispose();
        }
    }

    @Test
    public void aBlockIsAppliedOnlineAndRememberedOffline() throws Exception {
        AppDriver driver = signedInThenColdStart();
        // The block is set only on the server, so the app can learn of it only from the launch's
        // answer.
        driver.server.blockAccount(MOBILE, "Dues unpaid");
        Activity splash = driver.launch();
        // the main screen opens at once and the blocked screen when the answer comes (in either order here)
        assertEquals(Set.of(MainActivity.class.getName(), ActivityBlocked.class.getName()),
                new HashSet<>(started(driver, splash, 2, 10000)));
        // The block is kept both in the blockstatus preference and as status true in the newest
        // account row.
        assertEquals("true", prefs().getString("blockstatus", ""));
        try (Cursor account = AppUtils.getInstance().getDatabase(splash).queryTableDescending("account")) {
            assertTrue(account.moveToFirst());
            assertEquals("true", account.getString(account.getColumnIndex("status")));
        }

        // offline, the stored block keeps the main screen closed
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Count of updateuser.php requests before the offline launch; it must not grow, so the
        // block shown next comes from stored state.
        int asked = driver.server.requestsTo("updateuser.php").size();
        splash = driver.launch();
        List<String> opened = started(driver, splash, 1, 10000);
        // and nothing opens after it: a fixed wait
        opened.addAll(started(driver, splash, 1, 1500));
        // Exactly one activity, ActivityBlocked, may open: MainActivity must not follow it.
        assertEquals(List.of(ActivityBlocked.class.getName()), opened);
        assertEquals(asked, driver.server.requestsTo("updateuser.php").size());
    }
}
