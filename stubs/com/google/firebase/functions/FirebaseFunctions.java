// Stand-in for the Firebase Cloud Functions client: callables are answered in the app's process
// (see HttpsCallableReference), since the server can't be had here.
package com.google.firebase.functions;

/**
 * Entry point for callable functions.
 */
public class FirebaseFunctions {
    private static final FirebaseFunctions instance = new FirebaseFunctions();

    public static FirebaseFunctions getInstance() {
        return instance;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
