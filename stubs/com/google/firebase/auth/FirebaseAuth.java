// Stand-in for the Firebase Auth client (sign-in service): email/password accounts kept in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One process-wide sign-in state. Listeners, results and state changes are delivered on the main
 * looper.
 */
public class FirebaseAuth {

    /**
     * Told about the signed-in user when added and after every sign-in or sign-out.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static FirebaseAuth instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Map<String, FirebaseUser> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // The library throws IllegalArgumentException at once for an empty email or password; here
        // a failed task is returned instead, and neither a short password nor a malformed email is
        // refused, unlike the library.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return failure("Email and password must not be empty.");
        }
        if (users.containsKey(email)) {
            return failure("The email address is already in use by another account.");
        }
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) {
            uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(uid.toString(), email);
        users.put(email, user);
        passwords.put(email, password);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // A wrong or unknown account fails with a plain Exception, not one of the library's
        // FirebaseAuth exception subclasses that callers can tell apart.
        if (!users.containsKey(email) || !passwords.get(email).equals(password)) {
            return failure("The email or password is wrong.");
        }
        return signIn(users.get(email));
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        mainHandler.post(() -> {
            currentUser = user;
            notifyListeners();
            source.setResult(new AuthResult(user));
        });
        return source.getTask();
    }

    private Task<AuthResult> failure(String message) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        mainHandler.post(() -> source.setException(new Exception(message)));
        return source.getTask();
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            notifyListener(listener);
        }
    }

    // A listener removed before its turn (the screen stopped) is skipped.
    private void notifyListener(AuthStateListener listener) {
        mainHandler.post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }
}
