// Stand-in for the Firebase Auth client's FirebaseUser: an in-memory account.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * An account of the sign-in stand-in, with the profile fields the app reads.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String email) {
        this.uid = uid;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Stores the fields that the request sets; the task completes on the main looper.
     */
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.displayName != null) {
                displayName = request.displayName;
            }
            if (request.photoUri != null) {
                photoUrl = request.photoUri;
            }
            source.setResult(null);
        });
        return source.getTask();
    }
}
