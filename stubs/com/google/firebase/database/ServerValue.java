// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

/**
 * Placeholders that the database fills in when it stores them.
 */
public class ServerValue {
    /** Stored as the current time in milliseconds, also inside maps and beans. */
    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
