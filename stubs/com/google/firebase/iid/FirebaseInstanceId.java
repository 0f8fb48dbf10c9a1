// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: Google's push service is a
// host that is not here. The token is a value kept for this install: a random UUID made on first
// use and kept in the app's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final String PREFS = "com.google.firebase.iid.FirebaseInstanceId";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /**
     * The instance for this process's application. Like the real one, it throws
     * IllegalStateException when there is no application to work for.
     */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            Context application;
            try {
                // Firebase finds the application through its init provider; the stand-in asks the
                // process's ActivityThread for it.
                application = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IllegalStateException("No application in this process", e);
            }
            if (application == null) {
                throw new IllegalStateException("No application in this process");
            }
            instance = new FirebaseInstanceId(application);
        }
        return instance;
    }

    /** This install's token, made and kept on first use. */
    public String getToken() {
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Firebase's getToken returns null until a token has been fetched from its servers;
            // the stub always returns one, made locally at once.
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
