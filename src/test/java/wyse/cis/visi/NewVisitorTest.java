/*
 * Robolectric tests of the visitor screen that a host reaches by tapping a link in a message.
 * signedIn registers the host on the driver's server and writes the user row and login
 * preferences, without launching anything. Each test then creates a visitor link on that server
 * and opens it, either through the manifest's VIEW filter or by building NewVisitor directly. The
 * checks cover the details loaded from the link, the call button's permission flow, the in-app
 * button, and links the screen must refuse; for refused links, the server's request count shows
 * that nothing was sent.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import app.core.ui.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NewVisitorTest {
    /**
     * Mobile of the signed-in host; every visitor link is created for it.
     */
    private static final String MOBILE = "9844455566";
    private final Application context = RuntimeEnvironment.getApplication();

    private AppDriver signedIn() {
        AppDriver driver = new AppDriver();
        StandInServer.Host host = driver.server.addHost(MOBILE, "Neha Kapoor", "Palm Grove", "2580");
        AppUtils.getInstance().getDatabase(context).insertUser(host.name, "", MOBILE, host.company, "", "", host.pin,
                "" + System.currentTimeMillis(), "", "0", "false", "", "false", host.kioskid, "true");
        // commit makes login true readable before any screen opens.
        AppUtils.getInstance().prefs.edit().putString("USER_MOBILE", MOBILE).putString("login", "true").commit();
        return driver;
    }

    /** The link tapped in a message: Android picks the activity from the manifest's VIEW filter. */
    private NewVisitor openLink(AppDriver driver, String link) throws Exception {
        // BROWSABLE is added so that the lookup matches what a tap on a link in a message sends.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY keeps only activities whose filter carries the default category. The
        // link must then resolve to NewVisitor.
        ResolveInfo match = context.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(NewVisitor.class.getName(), match.activityInfo.name);
        // The resolved class is set on the intent, so the driver opens exactly the activity the
        // filter chose.
        return (NewVisitor) driver.open(view.setClassName(context, match.activityInfo.name));
    }

    private boolean toast(AppDriver driver, String text) {
        // True once the newest toast's text equals text, within the limit of 10000.
        return driver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void aVisitorLinkShowsTheVisitorWhoCanBeCalledAndTheAppOpened() throws Exception {
        AppDriver driver = signedIn();
        String link = driver.server.createVisitorLink(MOBILE, "Kiran Shah", "Acme Movers", "9833344455",
                "Parcel left at the gate");
        NewVisitor screen = openLink(driver, link);
        TextView name = screen.findViewById(R.id.visitorNameText);
        // Details load asynchronously, so the name is awaited first; the other fields are then
        // read at once.
        assertTrue(driver.waitFor(() -> name.getText().toString().equals("Kiran Shah"), 10000));
        assertEquals("Acme Movers", ((TextView) screen.findViewById(R.id.companyText)).getText().toString());
        assertEquals("Parcel left at the gate", ((TextView) screen.findViewById(R.id.msgTextView)).getText().toString());
        // The title is built from the host's company. The subtitle must be two digits, a word,
        // four digits, a comma, and a two-part time.
        assertEquals("Visitor at Palm Grove", screen.getSupportActionBar().getTitle().toString());
        assertTrue(screen.getSupportActionBar().getSubtitle().toString().matches("\\d\\d \\w+ \\d{4}, \\d\\d:\\d\\d"));
        assertTrue(((ImageView) screen.findViewById(R.id.visitorFace)).getDrawable() instanceof BitmapDrawable);

        // no call permission yet: asked for; refused, it is not asked again until the next tap
        screen.findViewById(R.id.callBtn).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The last request is still the same object, which proves the denial did not trigger a
        // second request.
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
        // the call goes out once granted
        screen.findViewById(R.id.callBtn).performClick();
        // The second tap asks again. Granting the permission both on the shadow and in the result
        // lets the screen start the call.
        asked = shadowOf(screen).getLastRequestedPermission();
        shadowOf(context).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the visitor's number from the link.
        assertEquals("tel:9833344455", call.getDataString());

        screen.findViewById(R.id.inappbtn).performClick();
        // The in-app button opens the main screen and finishes this one.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aVisitorLinkShowsTheVisitorOnAScreenWithoutAnActionBar() throws Exception {
        AppDriver driver = signedIn();
        String link = driver.server.createVisitorLink(MOBILE, "Kiran Shah", "Acme Movers", "9833344455", "Hello");
        ActivityController<NewVisitor> controller = Robolectric.buildActivity(NewVisitor.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, NewVisitor.class));
        // The theme must be set before setup runs onCreate, so the activity is created without an
        // action bar.
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        NewVisitor screen = controller.setup().get();
        // The activity was built outside driver.open, so the driver is pointed at it before
        // waitFor is used.
        driver.current = screen;
        TextView message = screen.findViewById(R.id.msgTextView);
        assertTrue(driver.waitFor(() -> message.getText().toString().equals("Hello"), 10000));
        // The details still load even though there is no bar to hold the title.
        assertNull(screen.getSupportActionBar());
    }

    @Test
    public void expiredAndOtherServersLinksShowNoVisitor() throws Exception {
        AppDriver driver = signedIn();
        String link = driver.server.createVisitorLink(MOBILE, "Kiran Shah", "Acme Movers", "9833344455", "Hello");
        // The server now treats this link as expired.
        driver.server.expireLink(link);
        NewVisitor screen = openLink(driver, link);
        // An expired link gives a toast, an empty name and the default title.
        assertTrue(toast(driver, "Link has been expired"));
        assertEquals("", ((TextView) screen.findViewById(R.id.visitorNameText)).getText().toString());
        assertEquals("VISITOR DETAILS", screen.getSupportActionBar().getTitle().toString());

        // not the app's server: nothing is sent
        ShadowToast.reset();
        // Request count before the foreign link; it must not grow.
        int asked = driver.server.requests.size();
        driver.open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/v/visit.php?id=1"))
                .setClass(context, NewVisitor.class));
        // Checked without waiting: the link is rejected before any request could be made.
        assertEquals("Invalid link", ShadowToast.getTextOfLatestToast());
        assertEquals(asked, driver.server.requests.size());

        // signed out: the screen closes before it loads anything
        AppUtils.getInstance().prefs.edit().putString("login", "false").commit();
        // Signed out, the screen finishes at once, and the count still does not change.
        assertTrue(openLink(driver, link).isFinishing());
        assertEquals(asked, driver.server.requests.size());
    }
}
