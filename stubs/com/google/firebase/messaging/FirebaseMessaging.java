// Stand-in for the Firebase Cloud Messaging client's FirebaseMessaging: topic subscriptions
// logged.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Logs the topics this device subscribes to.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
