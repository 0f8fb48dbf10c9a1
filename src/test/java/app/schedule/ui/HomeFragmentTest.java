/*
 * Drives MainActivity's WALL tab (the HomeFragment list) and its VISITORS and COMMUNITY tabs, with
 * the driver's server behind them. signedIn stores a host in the server, the local user table and
 * the settings prefs, then launches the app and follows it to MainActivity. The tests tap cards
 * and read back the intents they start, and key decodes the base64 JSON key that web page URLs
 * carry. signedIn, card and refuseNetworkOnMainThread are public static so other test classes can
 * reuse them.
 */
package app.schedule.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import app.core.AppDatabase;
import app.core.ui.AppUtils;
import app.search.SearchFragment;
import standin.server.StandInServer;
import wyse.cis.visi.AddMembers;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;
import wyse.cis.visi.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * Used as the host's mobile in the server, in the user row and in USER_MOBILE, and expected
     * back as uid in the web key.
     */
    public static final String MOBILE = "9876501234";
    private final Application context = RuntimeEnvironment.getApplication();

    /** A host signed in as SignupTask leaves it, then the launcher: MainActivity on the WALL tab. */
    public static MainActivity signedIn(AppDriver driver) throws Exception {
        StandInServer.Host host = driver.server.addHost(MOBILE, "Asha Rao", "Acme Works", "4321");
        // The name, company, pin and kiosk id come from the server's host record, so the device
        // and the server agree on them; the time column is now.
        AppUtils.getInstance().getDatabase(RuntimeEnvironment.getApplication()).insertUser(host.name, "", MOBILE,
                host.company, "", "", host.pin, "" + System.currentTimeMillis(), "", "0", "false", "", "false",
                host.kioskid, "true");
        // commit writes synchronously rather than in the background, so the launcher finds login
        // and kioskid already set.
        AppUtils.getInstance().prefs.edit().putString("USER_MOBILE", MOBILE).putString("login", "true")
                .putString("kioskid", host.kioskid).commit();
        driver.launch();
        // The assertion message is the activity actually reached, so a wrong route shows where it
        // went.
        Activity main = driver.follow(10000);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Refuses the network on the main thread, as Android does; gives the JVM's own selector to put back after. */
    public static ProxySelector refuseNetworkOnMainThread() {
        ProxySelector jdk = ProxySelector.getDefault();
        // Connections made through java.net ask the default ProxySelector before connecting, so
        // throwing from select on the main looper fails any such request the way Android does. The
        // default is JVM-wide and outlives the test, so callers must put back the returned
        // selector.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    throw new NetworkOnMainThreadException();
                }
                return jdk.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                // Failure reports pass on to the JVM's own selector unchanged.
                jdk.connectFailed(uri, address, e);
            }
        });
        return jdk;
    }

    /** A card as the other screens store it for the WALL (AppUtils.saveIfMissing of buildJsonMessage). */
    private void storeCard(String text, String type, String button, String second, String nextPage, String time) {
        AppDatabase db = AppUtils.getInstance().getDatabase(context);
        // An empty nextPage or button gives false for that flag, so a card links somewhere or has
        // a button only when that text is given.
        AppUtils.getInstance().saveIfMissing(db, AppUtils.getInstance().buildJsonMessage(text, type, "", !nextPage.isEmpty(),
                !button.isEmpty(), "1", button, second, nextPage), time);
    }

    /** The list laid out on a phone-sized screen, and the row at the position. */
    public static View card(RecyclerView list, int position) {
        // Measured and laid out at 480 by 1600 first, because findViewHolderForAdapterPosition
        // finds only rows bound in a layout pass and otherwise gives null; every card asked for
        // must fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void wallListsStoredCardsAndItsSectionCardsOpenTheirSections() throws Exception {
        AppDriver driver = new AppDriver();
        storeCard("<strong>Scheduled visitor Ravi</strong>", "text", "", "", "", "1");
        storeCard("<strong>Parcel</strong> at the gate", "button", "COLLECT", "LATER", "", "2");
        // A row that is not JSON, stored at time 5, shows the WALL skipping it rather than
        // failing.
        AppUtils.getInstance().saveIfMissing(AppUtils.getInstance().getDatabase(context), "not json", "5");
        storeCard("<strong>Nowhere</strong>", "link", "", "", "", "6");
        MainActivity main = signedIn(driver);
        // Six rows: the three section cards the WALL adds itself and the three readable stored
        // cards. Positions 0 to 2 are personal details, vehicles and members; 3 to 5 are the
        // stored cards, newest first.
        RecyclerView list = main.findViewById(R.id.homeList);

        // newest first: the WALL's own section cards, nowhere, parcel, visitor; a row that is not the app's JSON is skipped
        assertEquals(6, list.getAdapter().getItemCount());
        // The empty-list text stays hidden while any row exists.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.home_text).getVisibility());
        assertEquals("Personal details", ((TextView) card(list, 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Scheduled visitor Ravi", ((TextView) card(list, 5).findViewById(R.id.text)).getText().toString());
        View parcel = card(list, 4);
        assertEquals("COLLECT", ((TextView) parcel.findViewById(R.id.actionbtn)).getText().toString());
        assertEquals("LATER", ((TextView) parcel.findViewById(R.id.actionbtn2)).getText().toString());
        // A button card given a second name shows the second button as well.
        assertEquals(View.VISIBLE, parcel.findViewById(R.id.actionbtn2).getVisibility());

        // the members card opens AddMembers to view them; its ADD opens the form; the vehicles card likewise
        Intent members = tap(main, card(list, 2));
        assertEquals(AddMembers.class.getName(), members.getComponent().getClassName());
        assertEquals("member", members.getStringExtra("type"));
        assertEquals("view", members.getStringExtra("viewAction"));
        assertEquals("ADD", ((TextView) card(list, 2).findViewById(R.id.actionbtn)).getText().toString());
        // The same card's ADD button starts AddMembers with viewAction "action" instead of "view".
        assertEquals("action", tap(main, card(list, 2).findViewById(R.id.actionbtn)).getStringExtra("viewAction"));
        Intent vehicles = tap(main, card(list, 1));
        assertEquals(AddMembers.class.getName(), vehicles.getComponent().getClassName());
        assertEquals("vehicle", vehicles.getStringExtra("type"));

        // personal details: the agreement page first, the personal page after it
        assertEquals(View.GONE, card(list, 0).findViewById(R.id.actionbtn).getVisibility());
        // The iagree setting is not yet true, so the tap opens the agreement page and passes the
        // personal page's URL as nexturl.
        Intent web = tap(main, card(list, 0));
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("iagree", web.getStringExtra("datatype"));
        assertEquals("personal", web.getStringExtra("prvtype"));
        JSONObject key = key(web.getStringExtra("url"));
        assertEquals(MOBILE, key.getString("uid"));
        assertEquals("iagree", key.getString("type"));
        assertEquals("personal", key(web.getStringExtra("nexturl")).getString("type"));

        // once agreed, the card goes straight to the personal page
        context.getSharedPreferences("settings", 0).edit().putString("iagree", "true").commit();
        // iagree was just committed to the same settings file VisiApplication opens for
        // AppUtils.prefs, so this tap goes straight to the personal page and sends no nexturl.
        web = tap(main, card(list, 0));
        assertEquals("personal", web.getStringExtra("datatype"));
        assertEquals("personal", key(web.getStringExtra("url")).getString("type"));
        assertNull(web.getStringExtra("nexturl"));

        // a link without a section says so
        assertEquals(View.GONE, card(list, 3).findViewById(R.id.actionbtn).getVisibility());
        // Nothing is started, so tap returns null, and a toast explains why.
        assertNull(tap(main, card(list, 3)));
        assertEquals("Nothing to show", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardsTheInvitedSyncStoresShowWhenTheWallIsSelectedAgain() throws Exception {
        AppDriver driver = new AppDriver();
        MainActivity main = signedIn(driver);
        RecyclerView list = main.findViewById(R.id.homeList);
        // A fresh install shows only the three section cards.
        assertEquals(3, list.getAdapter().getItemCount());
        // Three days ahead (3 x 86,400,000 ms), with the second invite an hour after the first, so
        // both lie in the future.
        long later = System.currentTimeMillis() + 3 * 86400000L;
        driver.server.addInvite(MOBILE, "Ravi Kumar", "9000000001", "Blue Ltd", "Meeting", later);
        driver.server.addInvite(MOBILE, "Meera Shah", "9000000002", "Green Co", "Interview", later + 3600000L);
        // VISITORS: the INVITED page beside it is made and syncs the two invites, which store their WALL cards
        main.tabLayout.getTabAt(1).view.performClick();
        // The invite cards reach home_activity while WALL is not shown. Reselecting WALL below is
        // what brings them into its list, where the two invites take the top positions.
        AppDatabase db = AppUtils.getInstance().getDatabase(context);
        assertTrue(driver.waitFor(() -> db.countRows("home_activity") == 5, 10000));
        main.tabLayout.getTabAt(0).view.performClick();
        assertTrue(driver.waitFor(() -> list.getAdapter().getItemCount() == 5, 10000));
        String invites = ((TextView) card(list, 0).findViewById(R.id.text)).getText() + "|" + ((TextView) card(list, 1).findViewById(R.id.text)).getText();
        assertTrue(invites, invites.contains("Scheduled visitor Ravi Kumar") && invites.contains("Scheduled visitor Meera Shah"));
    }

    /** Taps the view and gives the activity it starts (MainActivity's own battery-settings request left out). */
    private static Intent tap(MainActivity main, View view) {
        // Cleared first so the intent returned is the one this tap started, or null when it
        // started none.
        shadowOf(main).clearNextStartedActivities();
        view.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    static JSONObject key(String url) throws Exception {
        Uri uri = Uri.parse(url);
        // Every web page is customview.php on the app's server; only its key query parameter
        // differs.
        assertEquals("https://app-server.example/api/v1/customview.php", uri.buildUpon().clearQuery().build().toString());
        // getQueryParameter decodes a plus sign as a space, so spaces are turned back into the
        // plus signs base64 uses before unb64 decodes the key.
        return new JSONObject(StandInServer.unb64(uri.getQueryParameter("key").replace(' ', '+')));
    }

    @Test
    public void communityTabListsItsServicesAndATapOpensThatSearch() throws Exception {
        AppDriver driver = new AppDriver();
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        MainActivity main = signedIn(driver);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // Tab 4 is COMMUNITY; idling lets the fragment attach before CommunityFragment.instance is
        // read.
        driver.idle();

        View community = CommunityFragment.instance.getView();
        GridView grid = community.findViewById(R.id.serviceGrid);
        // A GridView makes its child views only in a layout pass, so it is measured at 480 wide
        // and at most 800 high, then laid out at its measured height.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        assertEquals(2, grid.getChildCount());
        assertEquals("CONTACTS", ((TextView) grid.getChildAt(0).findViewById(R.id.boxtitle)).getText().toString());
        assertEquals("VEHICLE", ((TextView) grid.getChildAt(1).findViewById(R.id.boxtitle)).getText().toString());

        // Tapping the VEHICLE title opens a SearchFragment in serviceContainer; its search type,
        // the input hint and the info text all follow the service.
        grid.getChildAt(1).findViewById(R.id.boxtitle).performClick();
        driver.idle();
        SearchFragment search = (SearchFragment) CommunityFragment.instance.getChildFragmentManager()
                .findFragmentById(R.id.serviceContainer);
        assertEquals("9", search.config.searchType);
        EditText input = community.findViewById(R.id.inputtext);
        assertEquals("Vehicle number", input.getHint().toString());
        assertEquals("Find the owner of a vehicle by its number.",
                ((TextView) community.findViewById(R.id.infotext)).getText().toString());

        // another tap replaces it with the contacts search
        grid.getChildAt(0).performClick();
        driver.idle();
        // Tapping the CONTACTS box itself, not its title, also works. The new fragment has its own
        // input view, which shows it replaced the first fragment rather than reusing it.
        search = (SearchFragment) CommunityFragment.instance.getChildFragmentManager().findFragmentById(R.id.serviceContainer);
        assertEquals("8", search.config.searchType);
        assertEquals("Name or number", ((EditText) search.getView().findViewById(R.id.inputtext)).getHint().toString());
        assertFalse(search.getView().findViewById(R.id.inputtext) == input);
        assertNotNull(search.resultList);
    }
}
