// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService: Google's push
// service is a host that is not here. A push is delivered as Android delivers it: an intent
// (action com.google.firebase.MESSAGING_EVENT) started on the service, whose string extras are the
// message's data; onMessageReceived gets the RemoteMessage on a worker thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Called for each message received. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Map<String, String> data = new HashMap<String, String>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Every string extra becomes data, including keys such as from or google.* that
                // Firebase keeps out of getData; extras of other types are dropped.
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(data));
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
