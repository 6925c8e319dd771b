// Stand-in for the Firebase Crashlytics client: writes breadcrumbs to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Crash reporting that only keeps the log lines, in the device log.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
