// Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage: Google's push service is a
// host that is not here. A message is its data map; it is made with RemoteMessage.Builder (as the
// real API makes upstream messages) or by FirebaseMessagingService from a delivered intent.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;

    RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    /** The message's data payload; empty when it has none. */
    public Map<String, String> getData() {
        return data;
    }

    public static class Builder {

        private final Map<String, String> data = new HashMap<String, String>();

        /** to: the destination, which must not be empty. */
        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
        }

        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(data);
        }
    }
}
