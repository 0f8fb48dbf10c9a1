/*
 * Sends payload to url for a NewVisitor screen and fills that screen with the visitor details it
 * gets back. On this thread it checks connectivity, POSTs the JSON, resends once on a non-200
 * status, reads and parses the reply, and for a successful "new" reply downloads the visitor
 * image. All view changes are then posted with runOnUiThread, while loading, number and bitmap are
 * written on visitor straight from this thread. Every other outcome shows a toast and writes a
 * LogWriter entry.
 */
package app.core;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import wyse.cis.visi.NewVisitor;

public class VisitorLinkThread extends Thread {

    /**
     * Used both as the data holder and as the Context for toasts and log entries.
     */
    public final NewVisitor visitor;
    public final String url, payload;
    public VisitorLinkThread(NewVisitor visitor, String url, String payload) {
        this.visitor = visitor;
        this.url = url;
        this.payload = payload;
    }

    @Override
    public void run() {
        String response;
        HttpsURLConnection connection = null;
        // Both checks run on this thread; if either fails, only the network toast and log follow.
        if(NewVisitor.isOnline(visitor) && visitor.isServerReachable()) {
            // This thread only ever sets loading to true.
            visitor.loading = true;
            try {
                connection = (HttpsURLConnection) new URL(url).openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestMethod("POST");
                connection.connect();
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(payload);
                writer.close();
                os.close();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // After at most one resend the status may still not be 200; getInputStream
                    // then throws, and the catch shows "Something went wrong".
                    connection = AppUtils.retryConnection(payload, connection, 1);
                }
                BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine()) != null){
                    sb.append(line);
                }
                br.close();
                connection.disconnect();
                response = sb.toString();
                // An empty reply means an invalid link.
                if (!response.equals("")) {
                    final JSONObject object = new JSONObject(response);
                    // Any output other than "success" is treated as an expired link. A missing key
                    // makes getString throw, which ends in the generic error toast. A success
                    // whose type is not "new" shows and logs nothing.
                    if (object.getString("output").equals("success")) {
                        if (object.getString("type").equals("new")) {
                            final String name = object.getString("name");
                            final String company = object.getString("company");
                            final String value = object.getString("msg");
                            final String img = object.getString("img");
                            final String time = object.getString("time");
                            visitor.number = object.getString("vmb");
                            final String title = object.getString("title");
                            visitor.loading = true;
                            // img holds a Base64-encoded image URL; it is decoded and downloaded
                            // here, off the UI thread, so visitor.bitmap is set before the UI
                            // runnable reads it.
                            if (!img.equals("")) {
                                visitor.bitmap = visitor.downloadBitmap(visitor.decodeBase64(img));
                            }
                            visitor.runOnUiThread(new Runnable() {
                                public void run() {
                                    visitor.imageTimer.cancel();
                                    // The name and company views are hidden and the call and
                                    // in-app buttons shown, before the new values are faded in.
                                    visitor.nameView.setVisibility(View.INVISIBLE);
                                    visitor.companyView.setVisibility(View.INVISIBLE);
                                    visitor.callButton.setVisibility(View.VISIBLE);
                                    visitor.inAppButton.setVisibility(View.VISIBLE);
                                    app.core.ui.AppUtils.getInstance().fadeInOut(visitor.visitorFace);
                                    app.core.ui.AppUtils.getInstance().fadeInOut(visitor.visitorNameText);
                                    app.core.ui.AppUtils.getInstance().fadeInOut(visitor.companyText);
                                    app.core.ui.AppUtils.getInstance().fadeInOut(visitor.msgText);
                                    app.core.ui.AppUtils.getInstance().fadeInOut(visitor.callButton);
                                    // The action bar can be null, so title and time are set only
                                    // when it is present.
                                    if (visitor.actionBar != null) {
                                        visitor.actionBar.setTitle(title);
                                        visitor.actionBar.setSubtitle(time);
                                    }
                                    // When there was no image or the download failed, the current
                                    // face image is left as it is.
                                    if (visitor.bitmap != null) {
                                        Bitmap round = visitor.roundBitmap(visitor.bitmap);
                                        visitor.visitorFace.setImageBitmap(round);
                                    }
                                    visitor.visitorNameText.setText(name);
                                    visitor.companyText.setText(company);
                                    visitor.msgText.setText(value);
                                }
                            });
                        }
                    } else {
                        visitor.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(visitor, "Link has been expired", Toast.LENGTH_SHORT).show();
                            }
                        });
                        new LogWriter("NewVisitorActivity,Link has been expired", visitor);
                    }
                } else {
                    visitor.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(visitor, "Invalid link", Toast.LENGTH_SHORT).show();
                        }
                    });
                    new LogWriter("NewVisitorActivity,Invalid link", visitor);
                }
            }
            catch (final Exception e) {
                // connection is null when opening it threw, so only an opened connection is
                // disconnected.
                if (connection != null) {
                    connection.disconnect();
                }
                visitor.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(visitor, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
                // The exception message goes into the log.
                new LogWriter("NewVisitorActivity,"+ e.getMessage(), visitor);
            }
        }
        else {
            visitor.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(visitor, "Failed to connect network !", Toast.LENGTH_SHORT).show();
                }
            });
            new LogWriter("NewVisitorActivity, Failed to connect network !", visitor);
        }
    }
}
