/*
 * Background thread that POSTs a JSON rating payload to the given URL for RatingActivity and
 * reports the outcome there. It first checks connectivity and host reachability, then writes the
 * body. It reads the reply, using AppUtils.retryConnection when the status is not 200, and parses
 * the reply's "output" field. All UI work (hiding progressDialog, toasts, finish) is posted with
 * runOnUiThread because run executes off the main thread. Failures are recorded through LogWriter.
 */
package app.core;

import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import wyse.cis.visi.RatingActivity;

public class RatingPoster extends Thread {
    private final RatingActivity activity;
    private final String payload;
    private final String url;

    /**
     * The URL must be HTTPS. run casts the opened connection to HttpsURLConnection, so an http URL
     * throws ClassCastException and takes the "Error in rating" path.
     */
    public RatingPoster(RatingActivity activity, String url, String payload) {
        this.activity = activity;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public void run() {
        if (AppUtils.isNetworkConnected(activity.getApplicationContext())) {
            if (AppUtils.isHostReachable()) {
                try {
                    URL url = new URL(this.url);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    // setDoOutput must be set before connect and getOutputStream so the request
                    // can carry the body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestMethod("POST");
                    connection.connect();
                    OutputStream os = connection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(payload);
                    // Closing the writer flushes the body. getResponseCode below then completes
                    // the request and waits for the status.
                    writer.close();
                    os.close();
                    HttpsURLConnection conn;
                    // For a non-200 response, the body is read from whatever connection
                    // AppUtils.retryConnection returns, called with 1 as its last argument.
                    if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        conn = connection;
                    } else {
                        conn = AppUtils.retryConnection(payload, connection, 1);
                    }
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        out.append(line);
                    }
                    br.close();
                    String response = out.toString();
                    // An empty body skips parsing and both toasts, leaving only the final progress
                    // hide below.
                    if (!response.equals("")) {
                        JSONObject object = new JSONObject(response);
                        // getString throws when "output" is absent, which sends control to the
                        // catch block and its "Error in rating" toast.
                        String status = object.getString("output");
                        if (status.equals("success")) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.progressDialog.hide();
                                    Toast.makeText(activity, "Thank you, your rating applied.", Toast.LENGTH_SHORT).show();
                                    activity.finish();
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.progressDialog.hide();
                                    Toast.makeText(activity, "Error applying rating to visitor", Toast.LENGTH_SHORT).show();
                                }
                            });
                            // LogWriter runs on this background thread, while the toast waits in
                            // the UI thread's queue.
                            new LogWriter("Error in applying rating to visitor", activity);
                        }
                    }
                    // This runs after either outcome branch, so the dialog is hidden a second
                    // time. On success it is queued after the posted finish call.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialog.hide();
                        }
                    });
                } catch (Exception e) {
                    new LogWriter(e.getMessage(), activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialog.hide();
                            Toast.makeText(activity, "Error in rating", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                // An unreachable host is handled the same as having no connection: the same toast
                // is shown and "-1" is logged.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.progressDialog.hide();
                        Toast.makeText(activity, "No network connection, profile change update failed.", Toast.LENGTH_SHORT).show();
                    }
                });
                new LogWriter("-1", activity);
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.progressDialog.hide();
                    Toast.makeText(activity, "No network connection, profile change update failed.", Toast.LENGTH_SHORT).show();
                }
            });
            new LogWriter("-1", activity);
        }
    }
}
