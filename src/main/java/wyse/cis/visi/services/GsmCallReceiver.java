/*
 * Reacts to phone-state broadcasts and ignores outgoing-call ones. When the phone is ringing and
 * the device runs below Android P, it checks the caller against the contact list stored for user
 * 1. If the number is not found, it asks the server's callcheck.php about the number and, on a
 * success reply, opens CallerIdActivity with the returned name, location, spam flag, call type and
 * image. When the phone goes off-hook or idle, it broadcasts callFinishAction. Every exception
 * inside onReceive is swallowed, so a failed lookup simply shows nothing.
 */
package wyse.cis.visi.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.core.AppDatabase;
import app.core.AppUtils;
import app.core.HttpJsonClient;
import app.core.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.CallerIdActivity;

public class GsmCallReceiver extends BroadcastReceiver {
    /**
     * Action of the broadcast sent for both CALL_STATE_OFFHOOK and CALL_STATE_IDLE, so a listener
     * cannot tell answering from hanging up by the action alone.
     */
    public String callFinishAction = "CALL_FINISH";
    /**
     * Returns true at the first stored contact whose normalised phone equals the normalised
     * number. It returns false when the contact column holds 10 characters or fewer, when nothing
     * matches, or when anything throws, for example a null number, bad JSON or a missing "phone"
     * key.
     */
    public boolean isInContacts(String number, Context context) {
        AppDatabase db = new AppDatabase(context);
        Cursor cursor = null;
        try {
            // Contacts live as JSON array text in the "contact" column of the user row with id 1;
            // each element is expected to carry a "phone" string.
            cursor = db.getUserById(1);
            cursor.moveToFirst();
            String contactsArr = cursor.getString(cursor.getColumnIndex("contact"));
            cursor.close();
            try {
                db.close();
            } catch (Exception e) {


            }
            // Anything of 10 characters or fewer counts as no contacts. For example "[]" (length
            // 2) is skipped without parsing.
            if (contactsArr != null && contactsArr.length() > 10) {
                JSONArray jsonarray = new JSONArray(contactsArr);
                String srcPhone = number;

                for (int i = 0; i < jsonarray.length(); i++) {
                    String contact = jsonarray.getJSONObject(i).getString("phone");
                    // replace country code

                    if (srcPhone.length() >= 7 && contact.length() >= 7) {
                        // srcPhone is stripped to digits only once a contact passes the length
                        // check. The result is kept for later iterations, so later comparisons
                        // always use the digits-only form.
                        srcPhone = srcPhone.replaceAll("[^0-9]+", "");


                        // Normalisation of the contact: with "+" it keeps only its digits; with 11
                        // characters and a leading 0 it swaps the 0 for the first two digits of
                        // the incoming number; with 10 characters it gets those two digits
                        // prepended. Other contacts are compared unchanged, so one without "+"
                        // that contains spaces or dashes never equals the digits-only srcPhone.
                        if (contact.contains("+")) {

                            contact = contact.replaceAll("[^0-9]+", "");
                        } else if (contact.length() == 11 && contact.substring(0, 1).equals("0")) {

                            // Trace: incoming "+91 98765 43210" becomes "919876543210", and
                            // contact "09876543210" becomes "91" + "9876543210" = "919876543210",
                            // which matches. If srcPhone has under two digits, substring throws
                            // and the catch returns false.
                            contact = srcPhone.substring(0, 2) + contact.substring(1);
                        } else if (contact.length() == 10) {

                            contact = srcPhone.substring(0, 2) + contact;
                        }
                        if (contact.equals(srcPhone)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // a missing row or column throws before the closes above: close them here
            if (cursor != null) cursor.close();
            // The cursor may already be closed here if the failure came after the first close, for
            // instance while parsing the JSON.
            db.close();
        }

        return false;
    }

    /**
     * The whole body sits in one try, so a null action or a missing TelephonyManager ends the call
     * silently.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {


            try {

                if (!intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {

                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                    // The state comes from TelephonyManager.getCallState() at delivery time, not
                    // from any state extra in the intent.
                    int status = telephonyManager.getCallState();

                    switch (status) {

                        case TelephonyManager.CALL_STATE_RINGING:
                            // The "incoming_number" extra; if it is absent, isInContacts receives
                            // null and reports false, so a lookup is still attempted.
                            final String incomingNumber = intent.getStringExtra("incoming_number");

                            // On Android P (API 28) and later, a ringing call does nothing here.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

                                //NOT IN CONTACTS
                                if (!isInContacts(incomingNumber, context)) {
                                    Uri.Builder builder = AppUtils.baseUriBuilder();
                                    builder.appendPath("callcheck.php");
                                    // The number goes out base64-encoded in "p", together with the
                                    // device's Android id as "uuid" and the fixed source
                                    // "android".
                                    builder.appendQueryParameter("p", AppUtils.toBase64(incomingNumber));
                                    builder.appendQueryParameter("uuid", app.core.ui.AppUtils.getInstance().getAndroidId(context));
                                    builder.appendQueryParameter("src", "android");

                                    String url = builder.build().toString();
                                    // A GET request with an empty body and 8000 as the timeout
                                    // argument, built with the application context.
                                    HttpJsonClient client = new HttpJsonClient(url, "", "GET", 8000, context.getApplicationContext());
                                    client.send(new ResultCallback() {
                                        @Override
                                        public void onSuccess(String response) {
                                            // Only a reply with "result" equal to "success" opens
                                            // the screen. A missing key or bad JSON throws into
                                            // the empty catch, and no screen is shown.
                                            if (response != null) {
                                                try {
                                                    JSONObject jobj = new JSONObject(response);
                                                    if (jobj.getString("result").equals("success")) {
                                                        Intent callerIdIntent = new Intent(context, CallerIdActivity.class);

                                                        // FLAG_ACTIVITY_NEW_TASK is required to start an
                                                        // activity from a receiver's context. The remaining
                                                        // flags keep the screen out of recents and out of
                                                        // the back stack, and reuse it if it is already on
                                                        // top.
                                                        callerIdIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        callerIdIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                        callerIdIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                        callerIdIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                                                        callerIdIntent.putExtra("name", jobj.getString("name"));
                                                        callerIdIntent.putExtra("phone", incomingNumber);
                                                        callerIdIntent.putExtra("loc", jobj.getString("loc"));
                                                        // Only the exact string "true" in "isspam" marks the
                                                        // call as spam; any other value gives false.
                                                        callerIdIntent.putExtra("isSpam", jobj.getString("isspam").equals("true"));
                                                        callerIdIntent.putExtra("type", jobj.getString("calltype"));
                                                        callerIdIntent.putExtra("img", jobj.getString("img"));

                                                        context.startActivity(callerIdIntent);
                                                    }

                                                } catch (Exception e) {

                                                }
                                            }


                                        }

                                        // Network failures are ignored, so the call rings without
                                        // a caller-ID screen.
                                        @Override
                                        public void onFailure(String error) {


                                        }
                                    });
                                }
                            }


                            break;
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            // Off-hook and idle send identical intents, as noted on
                            // callFinishAction.
                            Intent answeringIntent = new Intent(this.callFinishAction);
                            context.sendBroadcast(answeringIntent);
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            Intent callEndIntent = new Intent(this.callFinishAction);
                            context.sendBroadcast(callEndIntent);
                            break;
                    }
                }
            } catch (Exception e) {

            }

    }
}
