/*
 * Sends one JSON payload by HTTPS POST and acts on the reply according to requestType, reporting
 * through broadcasts. The alive type triggers a log upload through LogWriter, and vcheck may raise
 * a notification. The notification type updates a stored status and sends NOTIFICATION_STATUS, and
 * visitor_sync stores new visitors with faces cached by ImageLoader, then sends REFRESH. Request
 * and parse failures send an ERROR broadcast whose type extra is network when the host is
 * unreachable and error otherwise.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.Cursor;
import org.json.JSONArray;
import org.json.JSONObject;

import wyse.cis.visi.R;

public class ServerRequestThread extends Thread {
    /**
     * Caches visitor faces in the visitor_sync branch; its class name also prefixes the line
     * logged by the general error handler.
     */
    public final ImageLoader imageLoader;
    public final String url;
    public final String payload;
    public final String requestType;
    public final Context context;
    public final AppDatabase database;

    @Override
    public void run() {
        if(AppUtils.isHostReachable()) {
            try {
                URL url = new URL(this.url);
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                httpsURLConnection.setDoOutput(true);
                httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                httpsURLConnection.setRequestProperty("Accept", "application/json");
                // The Auth value is computed from the exact payload string written below, so the
                // header and the body must come from the same string.
                httpsURLConnection.setRequestProperty("Auth", AppUtils.encodeAndHash(payload));
                httpsURLConnection.setRequestMethod("POST");
                httpsURLConnection.connect();

                OutputStream os = httpsURLConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(payload);
                writer.close();
                os.close();

                int responseCode = httpsURLConnection.getResponseCode();
                // Any status other than 200 hands the payload and 1 to AppUtils.retryConnection,
                // and the connection it returns replaces this one. That connection is read without
                // a second status check; for a status of 400 or more getInputStream throws and the
                // general handler broadcasts ERROR.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    httpsURLConnection = AppUtils.retryConnection(payload, httpsURLConnection, 1);
                }

                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(httpsURLConnection.getInputStream(), "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while((line = bufferedReader.readLine()) != null)
                    stringBuilder.append(line);

                //Close the stream
                bufferedReader.close();
                String response = stringBuilder.toString();

                // An empty reply body ends the run with no broadcast for any request type.
                if(!response.equals("")) {
                    if(requestType.equals("alive")){
                        // For alive, the message SEND_LOG_REQUEST makes LogWriter upload the log
                        // file whatever its size, provided the storage permission is granted.
                        new LogWriter("SEND_LOG_REQUEST", this.context);
                    }
                    if (requestType.equals("vcheck")) {
                        JSONObject jsonObject = new JSONObject(response);
                        String result = jsonObject.getString("result");
                        String type = jsonObject.getString("type");
                        // A notification is raised only when result is "success", type is "vcheck"
                        // and ispending is the string "true"; ispending "false", for example,
                        // shows nothing. A missing key throws and goes to the general handler.
                        if (result.equals("success") && type.equals("vcheck")) {
                            String isPending = jsonObject.getString("ispending");
                            if (isPending.equals("true")) {
                                String imageData = jsonObject.getString("i");
                                String title = jsonObject.getString("title");
                                String body = jsonObject.getString("body");
                                // showNotification receives the title, the body, the i field, the
                                // request type and an empty string.
                                AppUtils.showNotification(title, body, imageData, requestType, "", this.context);
                            }
                        }
                    }

                    if(requestType.equals("notification")){
                        JSONObject jsonObject = new JSONObject(response);
                        String result = jsonObject.getString("result");
                        if(result.equals("success")){
                            String key = jsonObject.getString("key");
                            String status = jsonObject.getString("status");
                            database.updateRecord("notifications", key, "nId", "status", status);
                            Intent intent = new Intent("NOTIFICATION_STATUS");
                            // The status extra carries the result field, which is always "success"
                            // at this point, not the status value written to the database.
                            intent.putExtra("status", jsonObject.getString("result"));
                            context.sendBroadcast(intent);
                        }
                    }

                    if (requestType.equals("visitor_sync")) {
                        try {
                            // visitor_sync expects a JSON array, and every entry must have each
                            // key read below; a missing key stops the loop in the catch further
                            // down.
                            JSONArray jsonArray = new JSONArray(response);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String name = jsonObject.getString("name");
                                String company = jsonObject.getString("company");
                                String mobile = jsonObject.getString("mobile");
                                String face = jsonObject.getString("face");
                                String action = jsonObject.getString("action");
                                String visitorMessage = jsonObject.getString("visitormsg");
                                String message = "";
                                try {
                                    // An empty visitormsg stays empty; one that fails to decode is
                                    // stored as received and the error is logged.
                                    if(!visitorMessage.equals("")) {
                                        message = AppUtils.base64Decode(visitorMessage);
                                    }
                                } catch (Exception e) {
                                    message = jsonObject.getString("visitormsg");
                                    new LogWriter(e.getMessage(), context);
                                }
                                jsonObject.getString("vtype");
                                String key = jsonObject.getString("visitorkey");
                                String exitCode = jsonObject.getString("exitcode");
                                String dateTime = jsonObject.getString("dateTime");
                                // Case-insensitive mapping: reject gives terminate_call_ellipse,
                                // allow gives accept_access, and receive or any other action gives
                                // denied_ring. For example, "ALLOW" yields accept_access.
                                int status = action.equalsIgnoreCase("reject") ? R.drawable.terminate_call_ellipse : R.drawable.denied_ring;
                                status = action.equalsIgnoreCase("allow") ? R.drawable.accept_access : status;
                                status = action.equalsIgnoreCase("receive") ? R.drawable.denied_ring : status;
                                String image;
                                // With an empty visitor table an entry is inserted without a
                                // lookup; otherwise it is inserted only if no stored visitor has
                                // its key. The table is counted again for each entry, so a key
                                // repeated within one reply is stored once.
                                if (database.countRows("visitor") > 0) {
                                    // skip visitors that are already stored
                                    Cursor stored = database.getVisitorsByKey(key);
                                    int storedCount = stored.getCount();
                                    stored.close();
                                    if(storedCount == 0){
                                        // The face is cached under the visitor key, so the stored
                                        // image is the key on success or an empty string on
                                        // failure.
                                        image = imageLoader.loadImage(face, key, context);
                                        database.insertVisitor(name, company, mobile, image, status, message, key, exitCode, dateTime+"", action);
                                    }
                                } else {
                                    image = imageLoader.loadImage(face, key, context);
                                    database.insertVisitor(name, company, mobile, image, status, message, key, exitCode, dateTime+"", action);
                                }
                            }
                            // REFRESH is sent only after every entry has been handled without an
                            // exception.
                            Intent intent = new Intent("REFRESH");
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            // A failing record closes the shared database and sends ERROR with
                            // type "error". Records inserted before it stay.
                            if(database != null){
                                database.close();
                            }
                            Intent intent = new Intent("ERROR");
                            intent.putExtra("type", "error");
                            context.sendBroadcast(intent);
                            new LogWriter(e.getMessage(), context);
                        }
                    }
                }
            } catch (Exception e) {
                // Reached by connection and stream errors, and by missing keys or bad JSON in the
                // vcheck and notification branches.
                Intent intent = new Intent("ERROR");
                intent.putExtra("type", "error");
                context.sendBroadcast(intent);
                new LogWriter(imageLoader.getClass().getName()+","+ e.getMessage(), context);
            }
        }else{
            // When AppUtils.isHostReachable is false no request is made, and the broadcast has
            // type network instead of error.
            Intent intent = new Intent("ERROR");
            intent.putExtra("type", "network");
            context.sendBroadcast(intent);
        }
    }

    public ServerRequestThread(ImageLoader imageLoader, String url, String payload, String requestType, Context context, AppDatabase database){
        this.imageLoader = imageLoader;
        this.url = url;
        this.payload = payload;
        this.requestType = requestType;
        this.context = context;
        this.database = database;
    }
}
