/*
 * Exercises the AddMembers screen against the StandInServer through AppDriver. Each test signs a
 * host in, seeds server records, and opens the screen with an Intent whose "type" and "viewAction"
 * extras choose what it manages. It then works the screen's fields and bottomList rows and checks
 * both the rows and the server's things map. Server replies come back on worker threads, so every
 * check that depends on one is polled with driver.waitFor for up to 10 s rather than asserted
 * straight after the tap. The helpers below find a row by its text and answer the dialog that each
 * row's button opens.
 */
package wyse.cis.visi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import app.schedule.ui.HomeFragmentTest;
import app.search.SearchFragmentTest;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddMembersTest {
    /**
     * The signed-in host's number from HomeFragmentTest, so records seeded under it are the ones
     * the screen loads for that host.
     */
    private static final String MOBILE = HomeFragmentTest.MOBILE;
    private final Application context = RuntimeEnvironment.getApplication();

    /** AddMembers as a Home link card opens it (CardAdapter.openSection), for a signed-in host. */
    private static AddMembers open(AppDriver driver, String type, String action) throws Exception {
        // driver.open runs the activity through setup and idles the main looper before returning
        // it, so the first load request is already sent when the test gets the screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddMembers.class);
        intent.putExtra("type", type).putExtra("viewAction", action);
        return (AddMembers) driver.open(intent);
    }

    /**
     * The adapter check lets this be polled before the first server reply has set an adapter; it
     * is true only on an exact row count.
     */
    private static boolean listed(AddMembers screen, int count) {
        return screen.bottomList.getAdapter() != null && screen.bottomList.getAdapter().getItemCount() == count;
    }

    /** The row whose text contains the words. */
    private static View row(AddMembers screen, String words) {
        // Walks adapter positions rather than child views and takes the first row whose R.id.text
        // contains the words as a substring. It returns null when none matches, which the removal
        // checks rely on.
        for (int i = 0; i < screen.bottomList.getAdapter().getItemCount(); i++) {
            View row = HomeFragmentTest.card(screen.bottomList, i);
            if (((TextView) row.findViewById(R.id.text)).getText().toString().contains(words)) {
                return row;
            }
        }
        return null;
    }

    private static String label(View row) {
        return ((Button) row.findViewById(R.id.actionbtn)).getText().toString();
    }

    /** Taps the row's button and answers the dialog with the button. */
    private static void answer(AppDriver driver, View row, int which) {
        // Idling after the click lets the dialog show before it is fetched as the latest one.
        // `which` is a DialogInterface button constant whose meaning depends on the row: for
        // members NEGATIVE toggles block and POSITIVE removes, while for vehicles POSITIVE adds a
        // photo and NEGATIVE removes.
        row.findViewById(R.id.actionbtn).performClick();
        driver.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        driver.idle();
    }

    private static void add(AppDriver driver, AddMembers screen, int type, String name, String number) {
        // The idle lets the spinner's selection be delivered before the form is filled. Position 0
        // counts as no type chosen, and for members position 2 is stored as "TENANT". No idle
        // follows the click, so callers wait for the result themselves.
        screen.typeSpinner.setSelection(type);
        driver.idle();
        screen.nameInput.setText(name);
        screen.phoneInput.setText(number);
        screen.addNowButton.performClick();
    }

    @Test
    public void membersAreListedAddedBlockedAndRemoved() throws Exception {
        AppDriver driver = new AppDriver();
        HomeFragmentTest.signedIn(driver);
        driver.server.addMember(MOBILE, "Sunita Rao", "9811100001", "FAMILY");
        AddMembers screen = open(driver, "member", "action");
        // One row means the seeded member arrived from the server; its row shows the type and a
        // red BLOCK button while the member is valid.
        assertTrue(driver.waitFor(() -> listed(screen, 1), 10000));
        View sunita = row(screen, "Sunita Rao");
        assertTrue(((TextView) sunita.findViewById(R.id.text)).getText().toString().contains("FAMILY"));
        assertEquals("BLOCK", label(sunita));
        assertEquals(ContextCompat.getColor(screen, R.color.bpDarker_red),
                ((Button) sunita.findViewById(R.id.actionbtn)).getCurrentTextColor());

        // After a successful add the screen toasts, clears nameInput, and sends the chosen number
        // and type to the server.
        add(driver, screen, 2, "Vikram Das", "9822200002");
        assertTrue(driver.waitFor(() -> listed(screen, 2), 10000));
        assertEquals("Vikram Das added", ShadowToast.getTextOfLatestToast());
        assertEquals("", screen.nameInput.getText().toString());
        // The server assigns the keys, so the new record is found by its name among the things.
        StandInServer.Thing vikram = driver.server.things.values().stream()
                .filter(t -> t.name.equals("Vikram Das")).findFirst().get();
        assertEquals("9822200002", vikram.number);
        assertEquals("TENANT", vikram.type);
        // a tenant's row shows the face
        ImageView face = row(screen, "Vikram Das").findViewById(R.id.img);
        // getCreatedFromResId tells which drawable resource the ImageView was given, here the face
        // icon for a tenant.
        assertTrue(face.getDrawable() != null && shadowOf(face.getDrawable()).getCreatedFromResId() == R.drawable.ic_face_new);

        // BLOCK, then UNBLOCK, toggles the member on the server and relabels the row
        answer(driver, row(screen, "Sunita Rao"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(driver.waitFor(() -> "UNBLOCK".equals(label(row(screen, "Sunita Rao"))), 10000));
        assertEquals("Sunita Rao blocked", ShadowToast.getTextOfLatestToast());
        StandInServer.Thing sunitaOnServer = driver.server.things.values().stream()
                .filter(t -> t.name.equals("Sunita Rao")).findFirst().get();
        // The server keeps valid as the string "false" or "true". The same Thing reference is
        // checked again after UNBLOCK, so the record is updated in place.
        assertEquals("false", sunitaOnServer.valid);
        answer(driver, row(screen, "Sunita Rao"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(driver.waitFor(() -> "BLOCK".equals(label(row(screen, "Sunita Rao"))), 10000));
        assertEquals("true", sunitaOnServer.valid);

        // REMOVE drops the member here and on the server
        answer(driver, row(screen, "Vikram Das"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(driver.waitFor(() -> listed(screen, 1), 10000));
        assertNull(row(screen, "Vikram Das"));
        // Only the seeded member is left, so the server holds exactly one thing.
        assertEquals(1, driver.server.things.size());
    }

    @Test
    public void theFormNeedsATypeAndTakesANumberFromTheContacts() throws Exception {
        AppDriver driver = new AppDriver();
        HomeFragmentTest.signedIn(driver);
        // Installs one contact row and grants READ_CONTACTS so the screen's contact query can read
        // it.
        SearchFragmentTest.Contacts.install("Ravi Kumar", "+91 98450 12345");
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        AddMembers screen = open(driver, "member", "view");
        // nothing stored: the form shows even for "view"
        assertTrue(driver.waitFor(() -> screen.findViewById(R.id.upperpart_1).getVisibility() == View.VISIBLE, 10000));

        // Position 0 is rejected with a toast before anything is sent, so the server stays empty.
        add(driver, screen, 0, "Ravi", "9845012345");
        driver.idle();
        assertEquals("Select member type", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.server.things.isEmpty());

        // the contact button picks a number from the contacts, without its country code
        screen.contactButton.performClick();
        // Robolectric records the pick intent instead of opening the contacts app. receiveResult
        // then hands the screen a URI under Phone.CONTENT_URI as if a contact had been chosen.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "0")));
        assertEquals("Ravi Kumar", screen.nameInput.getText().toString());
        // The installed number, written with a country code and spaces, comes back as its last ten
        // digits with no separators.
        assertEquals("9845012345", screen.phoneInput.getText().toString());
    }

    @Test
    public void vehiclesAreListedAddedOnceGetAPhotoAndAreRemoved() throws Exception {
        AppDriver driver = new AppDriver();
        HomeFragmentTest.signedIn(driver);
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The returned Thing is kept so its img and key can be checked after the upload and the
        // removal.
        StandInServer.Thing car = driver.server.addVehicle(MOBILE, "KA 01 AB 1111", "FOUR WHEEL");
        AddMembers screen = open(driver, "vehicle", "action");
        assertTrue(driver.waitFor(() -> listed(screen, 1), 10000));
        // Plates are listed with the spaces removed, "KA 01 AB 1111" becoming "KA01AB1111".
        // Vehicle rows are labelled UPDATE, and the name field is hidden for vehicles.
        assertEquals("UPDATE", label(row(screen, "KA01AB1111")));
        assertEquals(View.GONE, screen.nameInput.getVisibility());

        // "mh 14-cd 5678" is stored as "MH14CD5678", which is why the second add with the same
        // plate is refused and the server still holds two things.
        add(driver, screen, 1, "", "mh 14-cd 5678");
        assertTrue(driver.waitFor(() -> listed(screen, 2), 10000));
        assertTrue(row(screen, "MH14CD5678") != null);
        add(driver, screen, 1, "", "MH14CD5678");
        assertTrue(driver.waitFor(() -> "Vehicle MH14CD5678 is already added".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(2, driver.server.things.size());

        // ADD PHOTO: the gallery, then the cropper, then the upload
        answer(driver, row(screen, "KA01AB1111"), DialogInterface.BUTTON_POSITIVE);
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A real 80×120 PNG is written to the cache so the cropper has an image it can decode.
        File picked = new File(context.getCacheDir(), "car.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(80, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The cropper runs as its own activity from the intent the screen started, and its result
        // code and data are handed back to the screen, which then uploads the image.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(screen).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(driver.waitFor(() -> ("Photo of KA01AB1111 saved").equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(driver.server.images.size() > 0 && !car.img.isEmpty());

        // REMOVE
        answer(driver, row(screen, "KA01AB1111"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(driver.waitFor(() -> listed(screen, 1), 10000));
        assertEquals("KA01AB1111 removed", ShadowToast.getTextOfLatestToast());
        assertNull(driver.server.things.get(car.key));

        // the back button closes the screen
        screen.findViewById(R.id.backbtn).performClick();
        // isFinishing is true once finish() has been called on the screen.
        assertTrue(screen.isFinishing());
    }
}
