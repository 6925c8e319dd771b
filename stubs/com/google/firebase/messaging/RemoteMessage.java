// Stand-in for the Firebase Cloud Messaging client's RemoteMessage: a push's data map.
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A received data message, built from its key/value map.
 */
public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
