/*
 * On a new token, reads the current token through FirebaseInstanceId and stores the service as its
 * context. The token stays in a local variable and is not passed anywhere in this method.
 */
package com.rallenix.edu.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {


    private static final String REG_TOKEN = "REG_TOKEN";
    Context context;

    @Override
    public void onNewToken(String s) {
        String recent_token = FirebaseInstanceId.getInstance().getToken();
        context = MyFirebaseInstanceIDService.this;
    }

}
