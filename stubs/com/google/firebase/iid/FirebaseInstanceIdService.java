// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService: Google's push service
// is a host that is not here. As on Android, the token-refresh event is an intent started on the
// service (action com.google.firebase.INSTANCE_ID_EVENT), handled off the main thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseInstanceIdService extends Service {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Called when this install's token is new or has changed. */
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The stub's token never changes on its own, unlike Firebase's, so only a started
                // intent leads here.
                onTokenRefresh();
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
