// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

/**
 * Server-side replacements plug in here: the work that the database's server would do on its own
 * after a write (derived copies of nodes and the like) goes in afterWrite, and writes through the
 * normal public API.
 */
final class ServerTriggers {
    private ServerTriggers() {
    }

    /**
     * Called after every write, once for each written path: segments joined by '/', no leading
     * slash, "" for the root. The whole write is readable by then; listeners are told afterwards.
     */
    static void afterWrite(String path) {
        ProfileShortDerivation.afterWrite(path);
        AuthorizationCopy.afterWrite(path);
    }
}
