// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

/**
 * A failed read, as handed to onCancelled. The in-process tree refuses no read, so none is made.
 */
public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
