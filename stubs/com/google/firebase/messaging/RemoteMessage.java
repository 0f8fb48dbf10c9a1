// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: Google's push service is a
// host that is not here. A message is its data map, made by FirebaseMessagingService from a
// delivered intent.
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /** The message's data payload; empty when it has none. */
    public Map<String, String> getData() {
        return data;
    }
}
