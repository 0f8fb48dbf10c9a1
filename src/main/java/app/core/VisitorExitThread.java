/*
 * Sends a visitor's exit to the server and applies the result on the VisitorDetails screen. It
 * first checks the network and host reachability, then POSTs the JSON body to the given URL and
 * reads the reply. An "output" value of "success" hides the exit button, shows exitCode and stores
 * it for visitKey in the app database. Any other value, an empty reply or an exception shows a
 * failure toast, and both the offline case and exceptions are also written through LogWriter.
 */
package app.core;

import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.common.LoadingDialog;
import wyse.cis.visi.VisitorDetails;

/**
 * Posts the exit request off the UI thread. Every view change goes through runOnUiThread, and
 * every outcome dismisses the loading dialog.
 */
public class VisitorExitThread extends Thread {

    public final VisitorDetails activity;
    public final String url;
    public final String body;

    public VisitorExitThread(VisitorDetails activity, String url, String body) {
        this.activity = activity;
        this.url = url;
        this.body = body;
    }

    @Override
    public void run() {
        // If either check fails, the request is skipped entirely: the user sees a toast, the
        // attempt is logged and nothing is stored.
        if (!AppUtils.isNetworkConnected(activity) || !AppUtils.isHostReachable()) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    LoadingDialog.dismiss();
                    Toast.makeText(activity, "No network connection, update failed.", Toast.LENGTH_SHORT).show();
                }
            });
            new LogWriter(VisitorExitThread.class.getName() + ",No network connection, update failed.", activity);
        } else {
            try {
                URL url = new URL(this.url);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Output mode, headers and method are all set before connect, because
                // HttpURLConnection refuses request settings once it is connected.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestMethod("POST");
                urlConnection.connect();
                OutputStream outputStream = urlConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                bufferedWriter.write(body);

                // Closing the writer flushes the body; this must happen before getInputStream,
                // which completes the request and waits for the reply.
                bufferedWriter.close();
                outputStream.close();

                // For an HTTP error status getInputStream throws, so server errors end in the
                // catch with the "Exit code  failed" toast.
                InputStream inputStream = urlConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which leaves a JSON reply intact because
                // raw line breaks can only sit between tokens.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                bufferedReader.close();
                String responseText = stringBuilder.toString();
                // An empty reply counts as a failure without parsing, since new JSONObject would
                // throw on it.
                if (!responseText.equals("")) {
                    JSONObject jsonObject = new JSONObject(responseText);
                    // getString throws when "output" is missing, which also lands in the catch;
                    // any value other than "success" is a plain failure.
                    String status = jsonObject.getString("output");
                    if (status.equals("success")) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                activity.visitExitBtn.setVisibility(View.INVISIBLE);
                                activity.exitCodeText.setText(activity.exitCode);
                                activity.exitCodeText.setVisibility(View.VISIBLE);
                                // The database update runs on the UI thread together with the view
                                // changes, after the dialog is dismissed.
                                AppDatabase db = app.core.ui.AppUtils.getInstance()
                                        .getDatabase(activity.getApplicationContext());
                                db.updateVisitorExitCode(activity.visitKey, activity.exitCode);
                                Toast.makeText(activity,
                                        "Exit code success", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                Toast.makeText(activity, "Visitor out Failed",
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                            Toast.makeText(activity, "Visitor out Failed",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        Toast.makeText(activity,
                                "Exit code  failed", Toast.LENGTH_SHORT).show();
                    }
                });
                new LogWriter(VisitorExitThread.class + "," + e, activity);
            }
        }
    }
}
