// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

/**
 * Thrown when a value can't be written or read as the asked type.
 */
public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
