// Stand-in for the Firebase Cloud Functions client's HttpsCallableResult: a function's reply.
package com.google.firebase.functions;

/**
 * The data a callable function returned.
 */
public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
