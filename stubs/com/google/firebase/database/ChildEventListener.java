// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

/**
 * Gets the children of a reference or query one by one, in query order. previousChildName is the
 * key of the child just before this one, or null for the first.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
