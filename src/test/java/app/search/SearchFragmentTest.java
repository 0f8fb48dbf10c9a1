/*
 * Robolectric tests drive the app's search screen, reached through a tile on the community tab,
 * and check three searches: the phone's contacts, a phone number looked up on the server, and a
 * vehicle plate. A fake contacts provider registered under the contacts authority serves rows from
 * a static list. The helpers open a service tile, type into the input field and read result cards.
 * Each test builds its own AppDriver, installs contacts before signing in, types queries and waits
 * on the driver for server results. One test replaces the JVM proxy selector, which the @After
 * method puts back.
 */
package app.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import app.schedule.ui.CommunityFragment;
import app.schedule.ui.HomeFragmentTest;
import wyse.cis.visi.AppDriver;
import wyse.cis.visi.MainActivity;
import wyse.cis.visi.R;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    /**
     * The shadow of this application context grants runtime permissions before the screens ask for
     * them.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** The phone's contact book (the contacts provider), as a list of name and number rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Shared by every test in the JVM; install clears it, so each test sees only the contacts
         * it installs, each as a name then a number.
         */
        public static final List<String[]> rows = new ArrayList<>();

        public static void install(String... nameThenNumber) {
            rows.clear();
            // Strings are taken two at a time, so callers must pass an even count; a trailing name
            // with no number would index past the end of the array.
            for (int i = 0; i < nameThenNumber.length; i += 2) {
                rows.add(new String[]{nameThenNumber[i], nameThenNumber[i + 1]});
            }
            // Registering under ContactsContract.AUTHORITY routes the app's resolver queries for
            // contacts to this class.
            Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every cursor has exactly these two columns, in the same name-then-number order as
            // each stored row array.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : rows) {
                // the app asks "name LIKE %q% OR number LIKE %q%", or one picked row by its id
                String q = args == null ? null : args[0].replace("%", "").toLowerCase();
                // With no args, a row matches when its list index equals the URI's last segment,
                // so a URI ending "/1" returns the second row. With args, the name match ignores
                // case but the number is compared as stored: "6789" matches "080 2345 6789", while
                // digits typed across a space or dash would not match.
                if (q == null ? uri.getLastPathSegment().equals(String.valueOf(rows.indexOf(row)))
                        : row[0].toLowerCase().contains(q) || row[1].contains(q)) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null and delete and update report zero rows, so
         * only install fills the rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Holds the selector that refuseNetworkOnMainThread replaced; it stays null in tests that
     * never swap it.
     */
    private ProxySelector jdkProxies;

    @After
    public void allowNetworkOnMainThread() {
        // Restores only when a test swapped the selector, and being in @After it runs even when an
        // assertion failed.
        if (jdkProxies != null) {
            ProxySelector.setDefault(jdkProxies);
        }
    }

    /** The COMMUNITY tab's service at the index, tapped as the host taps it. */
    private static SearchFragment open(AppDriver driver, MainActivity main, int service) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        // Lets the tab switch finish before the grid is looked up in the community fragment's
        // view.
        driver.idle();
        GridView grid = CommunityFragment.instance.getView().findViewById(R.id.serviceGrid);
        // Under Robolectric the grid creates no child views until it is measured and laid out, and
        // getChildAt would return null; here it is 480 wide and at most 800 high.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        grid.layout(0, 0, 480, grid.getMeasuredHeight());
        // In these tests, index 0 is the contacts search and 1 is the vehicle search.
        grid.getChildAt(service).performClick();
        driver.idle();
        // Drops anything started by the tap, so later getNextStartedActivity calls see only what
        // the search cards start.
        shadowOf(main).clearNextStartedActivities();
        return (SearchFragment) CommunityFragment.instance.getChildFragmentManager().findFragmentById(R.id.serviceContainer);
    }

    private static void type(AppDriver driver, SearchFragment search, String text) {
        ((EditText) search.getView().findViewById(R.id.inputtext)).setText(text);
        // Idling runs the updates triggered by the text change before the caller asserts on them.
        driver.idle();
    }

    private static View card(SearchFragment search, int position) {
        return HomeFragmentTest.card(search.resultList, position);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void contactsSearchListsMatchingContactsThatCallAndText() throws Exception {
        AppDriver driver = new AppDriver();
        // Two names contain "ravi", so that query yields two cards. The numbers are stored in
        // three different formats.
        Contacts.install("Ravi Kumar", "919845012345", "Ravi Teja", "98450-22222", "Meena", "080 2345 6789");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = HomeFragmentTest.signedIn(driver);
        SearchFragment search = open(driver, main, 0);

        type(driver, search, "ravi");
        assertEquals(2, search.resultList.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.resultList.getVisibility());
        assertEquals(View.INVISIBLE, search.infoText.getVisibility());
        // The test does not fix the order of the two cards, so it picks the one whose text holds
        // the number.
        View ravi = text(card(search, 0), R.id.text).contains("9845012345") ? card(search, 0) : card(search, 1);
        assertTrue(text(ravi, R.id.text).contains("Ravi Kumar"));
        assertEquals("CALL", text(ravi, R.id.actionbtn));
        assertEquals("TEXT", text(ravi, R.id.actionbtn2));

        // CALL asks for the phone permission first, then dials the number without its country code
        ravi.findViewById(R.id.actionbtn).performClick();
        // With CALL_PHONE not yet granted, the first tap only requests it, with request code 222,
        // and starts nothing; the second tap, after the grant, dials.
        assertEquals(222, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main).clearNextStartedActivities();
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        ravi.findViewById(R.id.actionbtn).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The stored "919845012345" is dialled as "tel:9845012345", with the leading 91 removed.
        assertEquals("tel:9845012345", dial.getDataString());
        // TEXT opens the SMS app on that number (no messaging app installed)
        ravi.findViewById(R.id.actionbtn2).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        // The number travels in the "address" extra, not in the URI.
        assertEquals("sms:", sms.getDataString());
        assertEquals("9845012345", sms.getStringExtra("address"));

        // a number matches too; clearing the field goes back to the service's description
        type(driver, search, "6789");
        // "6789" appears only in the third contact's number, so a single card remains.
        assertEquals(1, search.resultList.getAdapter().getItemCount());
        assertTrue(text(card(search, 0), R.id.text).contains("Meena"));
        type(driver, search, "");
        assertEquals(View.VISIBLE, search.infoText.getVisibility());
        assertEquals(View.INVISIBLE, search.resultList.getVisibility());
    }

    @Test
    public void aNumberNotInTheContactsIsSearchedOnTheServer() throws Exception {
        AppDriver driver = new AppDriver();
        // This single contact does not hold the number searched below.
        Contacts.install("Ravi Kumar", "9845012345");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        MainActivity main = HomeFragmentTest.signedIn(driver);
        driver.server.addHost("9123456780", "Meera Iyer", "Blue Tower", "1111");
        // Kept in the field so the @After method restores the selector whatever happens in the
        // test.
        jdkProxies = HomeFragmentTest.refuseNetworkOnMainThread();
        SearchFragment search = open(driver, main, 0);

        // the first search of this screen: no contact has it, so the card offers the server search
        type(driver, search, "9123456780");
        assertEquals(1, search.resultList.getAdapter().getItemCount());
        assertEquals("Search for 9123456780", text(card(search, 0), R.id.text));
        card(search, 0).performClick();
        // The count is 1 both before and after the tap, so the view type of 2 is what shows the
        // server result has replaced the prompt card.
        assertTrue(driver.waitFor(() -> search.resultList.getAdapter().getItemCount() == 1
                && search.resultList.getAdapter().getItemViewType(0) == 2, 10000));
        View meera = card(search, 0);
        assertTrue(text(meera, R.id.text), text(meera, R.id.text).contains("Meera Iyer"));
        assertTrue(text(meera, R.id.text).contains("Blue Tower"));
        assertEquals("CALL", text(meera, R.id.actionbtn));
        // her photo comes from the server, off the main thread
        ImageView face = meera.findViewById(R.id.img);
        // The wait ends once the image is no longer the ic_face_new resource, that is, once the
        // downloaded photo has been set.
        assertTrue(driver.waitFor(() -> face.getDrawable() != null
                && shadowOf(face.getDrawable()).getCreatedFromResId() != R.drawable.ic_face_new, 10000));
        meera.findViewById(R.id.actionbtn).performClick();
        assertEquals("tel:9123456780", shadowOf(main).getNextStartedActivity().getDataString());
        // One tap produced exactly one search.php request, and it carried type=ph.
        assertEquals(1, driver.server.requestsTo("search.php").size());
        assertTrue(driver.server.requestsTo("search.php").get(0).contains("type=ph"));

        // a number nobody has: the search says so
        type(driver, search, "9000000001");
        card(search, 0).performClick();
        assertTrue(driver.waitFor(() -> search.resultList.getAdapter().getItemCount() == 1
                && text(card(search, 0), R.id.text).equals("No result found"), 10000));
    }

    @Test
    public void vehicleSearchFindsTheOwnerToContactAndShortNumbersAreNotSent() throws Exception {
        AppDriver driver = new AppDriver();
        // No contacts are installed and no proxy selector is swapped in this test.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        MainActivity main = HomeFragmentTest.signedIn(driver);
        driver.server.addHost("9811122233", "Kiran Shah", "Acme Works", "2222");
        driver.server.addVehicle("9811122233", "MH 12 AB 1234", "TWO WHEEL");
        SearchFragment search = open(driver, main, 1);

        type(driver, search, "mh 1");
        // "mh 1" is too short, so no search.php request is made.
        assertTrue(driver.server.requestsTo("search.php").isEmpty());
        type(driver, search, "mh 12-ab 1234");
        // The field is rewritten in upper case with its spaces and dash kept.
        assertEquals("MH 12-AB 1234", ((EditText) search.getView().findViewById(R.id.inputtext)).getText().toString());
        // The adapter can still be null before the first result arrives.
        assertTrue(driver.waitFor(() -> search.resultList.getAdapter() != null
                && search.resultList.getAdapter().getItemCount() == 1, 10000));
        View owner = card(search, 0);
        // The card shows the plate with its spaces and dash removed.
        assertTrue(text(owner, R.id.text), text(owner, R.id.text).contains("MH12AB1234"));
        assertTrue(text(owner, R.id.text).contains("Kiran Shah"));
        assertEquals("CONTACT", text(owner, R.id.actionbtn));
        assertEquals(View.GONE, owner.findViewById(R.id.actionbtn2).getVisibility());
        owner.findViewById(R.id.actionbtn).performClick();
        assertEquals("tel:9811122233", shadowOf(main).getNextStartedActivity().getDataString());

        // nobody's plate: back to the description
        type(driver, search, "KA01ZZ9999");
        // A plate with no owner ends the wait by showing the description again.
        assertTrue(driver.waitFor(() -> search.infoText.getVisibility() == View.VISIBLE, 10000));
        assertEquals(View.INVISIBLE, search.resultList.getVisibility());
    }
}
