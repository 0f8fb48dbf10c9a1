/*
 * Tests the Subscribe screen two ways. The first goes through the app, launching MainActivity,
 * choosing the INBOX tab and tapping its floating button. The second uses openDirectly, which
 * builds the activity from an intent like the one MainActivity sends. signIn makes a fresh
 * AppDriver, clears the static instance field of five schedule fragments so none is carried over
 * from an earlier test, registers the host on the server and inserts a matching local user row.
 * Rows of the screen's RecyclerView are found by their msgTitle text. stored reads the newest row
 * of the subscriptions table back as a JSON array, which is the list the screen keeps for later.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.core.AppDatabase;
import app.core.ui.AppUtils;
import standin.server.StandInServer;

/** The Subscribe screen (the INBOX tab's button) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * The mobile used as the server's host id, in the local user row and, base64-encoded, as the
     * userkey extra.
     */
    private static final String HOST = "9876543210";

    private AppDriver driver;
    /**
     * Controller of the last directly opened Subscribe, kept so the next openDirectly can close it
     * first.
     */
    private ActivityController<Subscribe> screen;

    private void signIn() {
        driver = new AppDriver();
        // These static fragment instances would otherwise still point at fragments from an earlier
        // test.
        app.schedule.ui.NotificationFragment.instance = null;
        app.schedule.ui.VisitorFragment.instance = null;
        app.schedule.ui.ScheduleFragment.instance = null;
        app.schedule.ui.HomeFragment.instance = null;
        app.schedule.ui.CommunityFragment.instance = null;
        driver.server.addHost(HOST, "Asha Rao", "Acme", "1234");
        // A local user row with the host's mobile and PIN 1234 that matches the server's host, so
        // a launch finds a signed-in user.
        db().insertUser("Asha Rao", "", HOST, "Acme", "", "", "1234", String.valueOf(System.currentTimeMillis()),
                "", "", "", "", "", "", "");
    }

    private static AppDatabase db() {
        return AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication());
    }

    /** Subscribe as MainActivity opens it (its extra userkey = base64 of the host's mobile), once signed in. */
    private Subscribe openDirectly() throws Exception {
        // hostMobile is set by hand because no launch runs before a direct open.
        AppUtils.getInstance().hostMobile = HOST;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Subscribe.class);
        intent.putExtra("userkey", app.core.AppUtils.toBase64(HOST));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if (screen != null) {
            screen.pause().stop().destroy();   // the user left the earlier one
        }
        // setup takes the activity through create, start and resume; driver.current is pointed at
        // it so later driver calls work on this screen.
        screen = Robolectric.buildActivity(Subscribe.class, intent).setup();
        driver.current = screen.get();
        return screen.get();
    }

    private static Button button(Subscribe screen, String title) {
        // Only rows laid out as children are searched; with no row of that title it returns null,
        // and the caller then fails with a NullPointerException.
        RecyclerView list = screen.recyclerView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.msgTitle)).getText().toString().equals(title)) {
                return row.findViewById(R.id.subscribe_btn);
            }
        }
        return null;
    }

    private static List<String> titles(Subscribe screen) {
        List<String> titles = new ArrayList<>();
        // Titles come in child order, from the top of the list down.
        for (int i = 0; i < screen.recyclerView.getChildCount(); i++) {
            titles.add(((TextView) screen.recyclerView.getChildAt(i).findViewById(R.id.msgTitle)).getText().toString());
        }
        return titles;
    }

    private static JSONArray stored() throws Exception {
        try (Cursor c = db().queryTableDescending("subscriptions")) {
            // With no stored row the result is an empty array, so the length is 0 rather than an
            // error.
            return c.moveToFirst() ? new JSONArray(c.getString(c.getColumnIndex("subscriptions"))) : new JSONArray();
        }
    }

    @Test
    public void theInboxButtonListsTheServicesAndSubscribesAndUnsubscribes() throws Exception {
        signIn();
        // The percent sign in the description is checked below to show that the text reaches the
        // screen unaltered.
        StandInServer.Subscription club = driver.server.addSubscription("Club news", "Events at the club, 10% off", "club");
        StandInServer.Subscription office = driver.server.addSubscription("Estate office", "Notices", "estate");
        // HOST already subscribes to club only, so its row must offer UNSUBSCRIBE and office's row
        // SUBSCRIBE.
        club.subscribers.add(HOST);

        driver.launch();
        MainActivity main = (MainActivity) driver.follow(10000);
        ((ViewGroup) main.tabLayout.getChildAt(0)).getChildAt(3).performClick();   // INBOX
        driver.idle();
        assertEquals(View.VISIBLE, main.fab.getVisibility());
        main.fab.performClick();
        Activity next = driver.follow(10000);
        // The activity's own text is the failure message, so a wrong screen shows up by name.
        assertTrue(String.valueOf(next), next instanceof Subscribe);
        Subscribe screen = (Subscribe) next;

        assertTrue(driver.waitFor(() -> titles(screen).size() == 2, 10000));
        assertEquals(List.of("Club news", "Estate office"), titles(screen));
        assertTrue(AppDriver.texts(screen).contains("Events at the club, 10% off"));
        assertEquals("UNSUBSCRIBE", button(screen, "Club news").getText().toString());
        assertEquals("SUBSCRIBE", button(screen, "Estate office").getText().toString());
        // Both server entries are saved to the subscriptions table as one JSON array.
        assertEquals(2, stored().length());   // kept for the next time

        // Each tap toggles. The server's subscriber set is awaited first and only then is the
        // label checked, so a label is never asserted before the server has the change.
        button(screen, "Estate office").performClick();
        assertTrue(driver.waitFor(() -> office.subscribers.contains(HOST), 10000));
        assertEquals("UNSUBSCRIBE", button(screen, "Estate office").getText().toString());
        button(screen, "Club news").performClick();
        assertTrue(driver.waitFor(() -> !club.subscribers.contains(HOST), 10000));
        assertEquals("SUBSCRIBE", button(screen, "Club news").getText().toString());
        // The screen's model list follows the taps: index 0, Club news, is now no and index 1,
        // Estate office, is yes.
        assertEquals("no", screen.subscriptions.get(0).status);
        assertEquals("yes", screen.subscriptions.get(1).status);
    }

    @Test
    public void theStoredListShowsAtOnceThenTheServersReplacesItAndErrorsSaySo() throws Exception {
        signIn();
        // A stored entry with status yes that the server does not have, so it can only come from
        // the table.
        JSONObject library = new JSONObject().put("title", "Library").put("msg", "New books").put("img", "")
                .put("sid", "S-old").put("stype", "lib").put("status", "yes");
        db().insertSubscription(new JSONArray().put(library).toString(), String.valueOf(System.currentTimeMillis()));
        StandInServer.Subscription gym = driver.server.addSubscription("Gym", "Timings", "gym");

        // offline: the stored list, and no server list
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored for the online half.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Subscribe offline = openDirectly();
        assertTrue(driver.waitFor(() -> titles(offline).contains("Library"), 10000));
        // The stored list shows, and the failed fetch is reported as text on the screen.
        assertTrue(driver.waitFor(() -> AppDriver.texts(offline).contains("Unable to get list"), 10000));
        // Without a network no subscriptions.php request is made at all.
        assertTrue(driver.server.requestsTo("subscriptions.php").isEmpty());
        assertEquals("UNSUBSCRIBE", button(offline, "Library").getText().toString());

        // online: the server's list replaces the stored one, in the list and in the table
        shadowOf(cm).setActiveNetworkInfo(network);
        Subscribe again = openDirectly();
        // The list must equal Gym alone: the stored Library entry is dropped, not merged.
        assertTrue(driver.waitFor(() -> titles(again).equals(List.of("Gym")), 10000));
        assertEquals("Gym", stored().getJSONObject(0).getString("title"));
        // A single row remains, so the server's list replaces the stored row rather than being
        // appended.
        assertEquals(1, db().countRows("subscriptions"));

        // a service the server no longer has: the change is refused and said so
        driver.server.subscriptions.remove(gym.sid);
        button(again, "Gym").performClick();
        assertTrue(driver.waitFor(() -> AppDriver.texts(again).contains("Error in request, try again !"), 10000));
    }
}
