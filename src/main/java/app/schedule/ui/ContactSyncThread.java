/*
 * Background thread that queries every phone number from the contacts provider through the
 * VisitorFragment's context. It builds a JSON array of them and writes it into the host's user row
 * with updateUserValue. The whole run sits in one try, so nothing is written unless the query and
 * every put succeed.
 */
package app.schedule.ui;

import android.database.Cursor;
import android.provider.ContactsContract;

import app.core.ui.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Copies the phone numbers of the contact book into the user row's "contact" column as a JSON
 * array of {"phone": number}, which GsmCallReceiver checks incoming callers against. Runs only
 * once READ_CONTACTS is granted; any failure leaves the stored list as it was.
 */
public class ContactSyncThread extends Thread {
    public final VisitorFragment fragment;

    public ContactSyncThread(VisitorFragment act) {
        fragment = act;
    }

    @Override
    public void run() {
        try {
            Cursor cursor = fragment.context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
            JSONArray contacts = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject contact = new JSONObject();
                // The provider returns one row per phone number, so a contact with two numbers
                // becomes two entries, e.g. [{"phone":"123"},{"phone":"456"}].
                contact.put("phone", cursor.getString(0));
                contacts.put(contact);
            }
            cursor.close();
            AppUtils.getInstance().getDatabase(fragment.context).updateUserValue(AppUtils.getInstance().hostMobile, "contact", contacts.toString());
        } catch (Exception ignored) {
        }
    }
}
