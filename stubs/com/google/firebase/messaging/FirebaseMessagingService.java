// Stand-in for the Firebase Cloud Messaging client's FirebaseMessagingService: a plain Service
// whose hooks are called with a message or a token; no push connection exists here.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push services. Nothing is bound to it.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
