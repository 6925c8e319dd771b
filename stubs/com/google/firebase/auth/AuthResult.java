// Stand-in for the Firebase Auth client's AuthResult: the user of a finished sign-in.
package com.google.firebase.auth;

/**
 * Result of a successful register or sign-in.
 */
public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    public FirebaseUser getUser() {
        return user;
    }
}
