// Stand-in for the Firebase Instance ID client's InstanceIdResult: carries the push token.
package com.google.firebase.iid;

/**
 * Result of FirebaseInstanceId.getInstanceId.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
