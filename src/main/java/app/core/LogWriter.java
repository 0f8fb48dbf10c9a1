/*
 * Appends one timestamped line per constructed instance to a private log file, and uploads the
 * whole file to a log server when the file passes a size limit or when the message is
 * SEND_LOG_REQUEST. The constructor writes synchronously. uploadLog then starts a thread that
 * checks name resolution with isServerReachable, builds a JSON array with readLogFile and
 * deviceInfo, POSTs it and deletes the file after a success reply. Errors in writing, reading and
 * uploading are caught and dropped, so callers get no sign of failure.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogWriter {
    /**
     * Kept for deviceInfo and the upload thread, which both read the device's Android ID through
     * its content resolver.
     */
    public Context context;
    public boolean isLogRequest = false;
    public LogWriter(String message, Context context){
        this.context = context;
        // Without the storage write permission the message is neither written nor uploaded.
        if(androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(message.equals("SEND_LOG_REQUEST")){
                isLogRequest = true;
            }
            // Each record is the message, a comma and the epoch time in milliseconds; messages
            // that already contain commas, such as a class name joined to error text, add more
            // fields.
            String dataString = message + "," + System.currentTimeMillis();
            FileOutputStream fileOutputStream;
            OutputStreamWriter outputStreamWriter;
            try {
                // getDir creates the private vpic directory when it does not exist yet.
                File parent = context.getDir("vpic", Context.MODE_PRIVATE);
                try {
                    File file = new File(parent, "log");
                    if(!file.exists()){
                        file.createNewFile();
                    }
                    // Append mode keeps earlier lines until a successful upload deletes the file.
                    fileOutputStream = new FileOutputStream(file, true);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    outputStreamWriter.append(dataString);
                    outputStreamWriter.append("\n");
                    outputStreamWriter.close();
                    fileOutputStream.close();

                    // upload once the log exceeds 3 KB, drop it once it reaches 1025 KB
                    if((file.length() / 1024) > 3) {
                        // Integer division: a 4096-byte file gives 4 and reaches this check, while
                        // 4095 bytes gives 3 and takes the else branch; deletion starts at 1025 ×
                        // 1024 = 1,049,600 bytes.
                        if ((file.length() / 1024) >= 1025) {
                            file.delete();
                        }
                    }else {
                        // Under the size limit, only a SEND_LOG_REQUEST message goes on to upload;
                        // any other message stops here.
                        if(!isLogRequest)
                            return;
                    }
                    uploadLog(true, file);
                } catch (IOException e) {
                    // logging failures are ignored
                }
            } catch (Exception e) {
                // logging failures are ignored
            }
        }
    }

    public String deviceInfo() {
        // Android ID from the secure settings; the same value is sent as the uuid query parameter
        // on upload.
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        String buildVersion = "2.2.1-release-22154";
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String sdkLevel = Build.VERSION.SDK_INT+"";
        String millis = System.currentTimeMillis()+"";

        String info = androidId + "," + buildVersion + "," +  manufacturer + "," + model + "," + sdkLevel + "," + millis;
        // The six comma-joined fields are base64 encoded with DEFAULT flags, so the result can
        // contain line breaks.
        return Base64.encodeToString(info.getBytes(), Base64.DEFAULT);
    }

    /**
     * Builds a JSON array whose element 0 is {"data": deviceInfo()}, followed by one {"data":
     * line} per log line; a log holding "a,1" and "b,2" gives three elements.
     */
    public final String readLogFile(File file){
        try {
            JSONObject jsonObject;
            JSONArray jsonArray = new JSONArray();
            File f = new File(file.getAbsolutePath());
            if (f.exists()) {
                FileInputStream fileInputStream = new FileInputStream(f);
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                jsonObject = new JSONObject().put("data", deviceInfo());
                jsonArray.put(0, jsonObject);
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Reading stops at the first empty line, so lines after it are not sent.
                    if(line.equals("")){
                        break;
                    } else{
                        jsonArray.put(new JSONObject().put("data", line));
                    }
                }
                bufferedReader.close();
            }
            // A missing file gives "[]", while any exception gives an empty string.
            return jsonArray.toString();
        }catch(Exception e){
            return "";
        }
    }

    /**
     * With connect false the thread starts but does nothing; the constructor passes true.
     */
    public final void uploadLog(final boolean connect, final File file) {
        Thread uploadThread = new Thread(){
            @Override
            public void run() {
                boolean reachable = isServerReachable();
                if(reachable) {
                    if (connect) {
                        try {
                            String logData = readLogFile(file);
                            String logUrl = "https://logs.example/api/v1/log.php?";
                            // The uuid parameter is appended right after the "?" that already ends
                            // the base address.
                            String uuidParam = "uuid" + "=" + Settings.Secure.getString(context.getContentResolver(), "android_id");
                            logUrl = logUrl + uuidParam;

                            String response;
                            // 10000 ms applies to connecting; no read timeout is set here.
                            final int TIMEOUT = 10000;
                            URL url = new URL(logUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoOutput(true);
                            connection.setConnectTimeout(TIMEOUT);
                            connection.setRequestProperty("Content-Type", "application/json");
                            connection.setRequestProperty("Accept", "application/json");
                            connection.setRequestMethod("POST");
                            connection.connect();

                            OutputStream os = connection.getOutputStream();
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                            writer.write(logData);
                            writer.close();
                            os.close();

                            int statusCode = connection.getResponseCode();
                            // Any status other than 200, or a reply whose r field is not
                            // "success", keeps the file, so its lines are sent again with the next
                            // upload.
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                InputStream is = connection.getInputStream();
                                BufferedReader bufferedReader = new BufferedReader(
                                        new InputStreamReader(is));
                                StringBuilder stringBuilder = new StringBuilder();
                                String line;
                                while ((line = bufferedReader.readLine()) != null)
                                    stringBuilder.append(line);

                                //Close the stream
                                bufferedReader.close();
                                response = stringBuilder.toString();
                                if(!response.equals("")) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    String result = jsonObject.getString("r");
                                    if(result.equals("success")){
                                        if(file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // upload failures are ignored
                        }
                    }
                }
            }
        };
        uploadThread.setPriority(Thread.NORM_PRIORITY);
        uploadThread.start();
    }

    public boolean isServerReachable(){
        boolean result = false;
        try{
            // InetAddress.toString gives "name/address", which is never empty, so any resolution
            // without an exception counts as reachable.
            String ip = InetAddress.getByName(AppUtils.host).toString();
            if(!ip.equals("")){
                result = true;
            }
        } catch(Exception e){
            // unresolved host counts as unreachable
        }
        return result;
    }
}
