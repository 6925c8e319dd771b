// Stand-in for the Firebase Cloud Messaging client's FirebaseMessaging: topic subscriptions kept
// in memory.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

/**
 * Records the topics this device subscribes to.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new HashSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to " + topic);
        return Tasks.forResult(null);
    }
}
