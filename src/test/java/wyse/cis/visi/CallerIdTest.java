/*
 * Checks the caller-id lookup for incoming phone calls. A phone-state broadcast with a number
 * makes the app ask the server's callcheck.php, and for a known caller it opens CallerIdActivity
 * with a dialog. signedIn gives the host a user row with one saved contact and grants
 * READ_PHONE_STATE. phoneState sets the telephony shadow's state and sends the broadcast with
 * SDK_INT patched to O_MR1, restoring it in finally. The second test also swaps the callcheck.php
 * endpoint for one that holds its answer on a latch, showing that an answer arriving after the 12
 * s watchdog opens nothing.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.core.HttpJsonClient;
import app.core.ui.AppUtils;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CallerIdTest {
    private static final String MOBILE = "9822233344";
    private final Application context = RuntimeEnvironment.getApplication();

    /** A host with one saved contact, as the profile's contact sync leaves user row 1. */
    private AppDriver signedIn() {
        AppDriver driver = new AppDriver();
        StandInServer.Host host = driver.server.addHost(MOBILE, "Asha Rao", "Palm Grove", "1234");
        AppUtils.getInstance().getDatabase(context).insertUser(host.name, "", MOBILE, host.company, "", "", host.pin,
                "" + System.currentTimeMillis(), "", "0", "false", "", "false", host.kioskid, "true");
        // The contact's number is stored with +91 and spaces, so the test can ring the same number
        // in another form and still have it count as the contact.
        AppUtils.getInstance().getDatabase(context).updateUserValue(MOBILE, "contact",
                "[{\"name\":\"Mom\",\"phone\":\"+91 98450 11111\"}]");
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        return driver;
    }

    /** The phone-state broadcast Android sends, on an Android older than 9 (where the lookup runs). */
    private void phoneState(AppDriver driver, int state, String number) {
        TelephonyManager phone = context.getSystemService(TelephonyManager.class);
        // The shadow's call state is set before the broadcast, so anything that asks
        // TelephonyManager sees the same state and number as the intent extra.
        shadowOf(phone).setCallState(state, number);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.O_MR1);
        try {
            Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
            context.sendBroadcast(intent);
            driver.idle();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void aRingingSpamNumberShowsItsCallerIdInRedUntilTheCallEnds() throws Exception {
        AppDriver driver = signedIn();
        // The server's entry (+91 with spaces) and the ringing number (leading 0) differ in form,
        // and the lookup must still find it.
        driver.server.markSpam("+91 80 4455 6677", "Quick Loans", "Bengaluru");
        phoneState(driver, TelephonyManager.CALL_STATE_RINGING, "08044556677");
        CallerIdActivity callerId = (CallerIdActivity) driver.follow(10000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quick Loans", text(dialog, R.id.visitorname));
        assertEquals("Bengaluru", text(dialog, R.id.caller_location));
        assertEquals("Spam", text(dialog, R.id.caller_ph_type));
        assertEquals("08044556677", text(dialog, R.id.usermobile));
        // A spam caller gets the bpDarker_red background.
        assertEquals(context.getResources().getColor(R.color.bpDarker_red),
                ((ColorDrawable) dialog.findViewById(R.id.caller_bg).getBackground()).getColor());

        ImageView face = dialog.findViewById(R.id.visitorface);
        // The caller's picture arrives after the dialog is shown, so the test waits until it is a
        // BitmapDrawable.
        assertTrue(driver.waitFor(() -> face.getDrawable() instanceof BitmapDrawable, 10000));
        phoneState(driver, TelephonyManager.CALL_STATE_IDLE, "");
        // The IDLE broadcast finishes the caller-id screen.
        assertTrue(callerId.isFinishing());
    }

    @Test
    public void contactsAndUnknownNumbersShowNothingAndAKnownCallerIsNotRed() throws Exception {
        AppDriver driver = signedIn();
        // the saved contact in another form: its number is not looked up
        phoneState(driver, TelephonyManager.CALL_STATE_RINGING, "+919845011111");
        // Waits 500 ms so that a lookup, had one been sent, would have reached the server.
        driver.waitFor(() -> false, 500);
        assertTrue(driver.server.requestsTo("callcheck.php").isEmpty());
        // a number the server does not know: asked, nothing shown
        phoneState(driver, TelephonyManager.CALL_STATE_RINGING, "9000000001");
        assertTrue(driver.waitFor(() -> driver.server.requestsTo("callcheck.php").size() == 1, 10000));
        driver.waitFor(() -> false, 500);
        // The unknown number was asked about, but no activity was started.
        assertNull(shadowOf(context).getNextStartedActivity());

        driver.server.addCaller("9000000002", "City Couriers", "Pune", "Delivery");
        // the answer comes after the 12 s watchdog gave the lookup up: nothing opens
        StandInServer.Endpoint lookup = ReflectionHelpers.<Map<String, StandInServer.Endpoint>>getField(driver.server,
                "endpoints").get("callcheck.php");
        CountDownLatch givenUp = new CountDownLatch(1);
        // The replacement blocks the request for up to 10 s until the latch opens, then answers
        // through the real endpoint; if the wait times out it answers null.
        driver.server.on("callcheck.php", call -> givenUp.await(10, TimeUnit.SECONDS) ? lookup.answer(call) : null);
        try {
            phoneState(driver, TelephonyManager.CALL_STATE_RINGING, "9000000002");
            // Moves the main looper 13 s ahead, past the 12 s watchdog, while the request is still
            // held.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
            givenUp.countDown();
            // the lookup's worker reads the answer and ends
            assertTrue(driver.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getClass().getName().startsWith(HttpJsonClient.class.getName() + "$")), 10000));
            assertNull(shadowOf(context).getNextStartedActivity());
        } finally {
            // A second countDown on a latch already at zero does nothing; this releases the held
            // request if an assertion failed first.
            givenUp.countDown();
            driver.server.on("callcheck.php", lookup);
        }

        // With the real endpoint back, the same number now opens the caller-id screen.
        phoneState(driver, TelephonyManager.CALL_STATE_RINGING, "9000000002");
        driver.follow(10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Delivery", text(dialog, R.id.caller_ph_type));
        // A known caller of another type must not get the red background.
        assertFalse(dialog.findViewById(R.id.caller_bg).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) dialog.findViewById(R.id.caller_bg).getBackground()).getColor()
                == context.getResources().getColor(R.color.bpDarker_red));
    }
}
