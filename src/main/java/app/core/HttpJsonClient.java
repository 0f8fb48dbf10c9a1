/*
 * Runs one JSON request per instance: send starts a worker thread that checks that the host
 * resolves, writes body with the configured method, resends once through AppUtils.retryConnection
 * when the status isn't 200, and passes the response text to ResultCallback. The worker's
 * callbacks run on that thread and the watchdog's on the main thread, so the callback must handle
 * either. Because finished is set only in the constructor, a second send on the same instance
 * reports nothing.
 */
package app.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends one JSON request on a worker thread and reports through the callback. A main-thread
 * watchdog also reports failure if the worker has not set finished within 12 seconds. Whichever
 * of them sets finished first reports; the other stays silent.
 */
public class HttpJsonClient {

    public String url = "";
    public String body = "";
    public String method = "POST";
    /**
     * Only the connect timeout uses this value; reading the response has no timeout here, so the
     * 12-second watchdog bounds a slow reply.
     */
    public int timeout = 10000;
    public final AtomicBoolean finished = new AtomicBoolean();

    public HttpJsonClient(String url, String body, String method, int timeout, Context context){
        this.url = url;
        this.body = body;
        this.method = method;
        this.timeout = timeout;
        finished.set(false);
    }
    public void send(final ResultCallback callback){
        Thread worker;
        worker = new Thread(){
            public void run(){
                HttpsURLConnection connection;
                // Resolution runs on the worker thread; if it fails, the callback gets "No network
                // connection".
                if(AppUtils.isHostReachable()) {
                    try {
                        connection = (HttpsURLConnection) new URL(url).openConnection();
                        connection.setDoOutput(true);
                        connection.setConnectTimeout(timeout);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        connection.setRequestProperty("Auth","");
                        connection.setRequestMethod(method);
                        connection.connect();
                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                        writer.write(body);
                        writer.close();
                        os.close();
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            // If the resend also fails, getInputStream throws for an error status
                            // and the catch reports the generic failure.
                            connection = AppUtils.retryConnection(body, connection, 1);
                        }
                        BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "UTF-8"));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        while ((line = br.readLine()) != null){
                            sb.append(line);
                        }
                        br.close();
                        String response = sb.toString();
                        // An empty body with a 200 status is reported as a failure carrying the
                        // empty string.
                        if (!response.equals("")) {
                            // If the watchdog has already reported, the worker drops its result.
                            if (!finished.compareAndSet(false, true)) return;
                            callback.onSuccess(response);
                        }
                        else {
                            if (!finished.compareAndSet(false, true)) return;
                            callback.onFailure(response);
                        }
                    }
                    catch (Exception ex){
                        if (!finished.compareAndSet(false, true)) return;
                        callback.onFailure("Error in request, try again !");
                    }
                }
                else {
                    if (!finished.compareAndSet(false, true)) return;
                    callback.onFailure("No network connection");
                }
            }
        };
        worker.setPriority(Thread.NORM_PRIORITY);
        worker.start();
        // The worker has normally not finished yet, so this is usually true and the watchdog is
        // posted.
        if (!finished.get()){
            // Report a failure if the request has not finished within the watchdog delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // The worker is interrupted only when the watchdog wins the race and reports
                    // first.
                    if (finished.compareAndSet(false, true)) {
                        try {
                            callback.onFailure("Error in request, try again !");
                            worker.interrupt();
                        } catch (Exception e) {
                        }
                    }
                }
            }, 12000);
        }
    }
}
