// Stands in for the server's copying of staff permissions and roles, which the app leaves to the server.
package com.google.firebase.database;

/**
 * The app writes a staff member's permissions and roles under center/<c>/staff/authorization/<key>
 * and center/<c>/staff/roles/<key>, and every screen reads the signed-in staff member's own from
 * user/<key>/authorization/<c> and user/<key>/roles/<c>. After each write at or below one of the
 * former, the whole node is copied to the latter; a deleted node deletes its copy.
 */
final class AuthorizationCopy {
    private AuthorizationCopy() {
    }

    static void afterWrite(String path) {
        String[] s = Tree.segments(path);
        if (s.length < 5 || !s[0].equals("center") || !s[2].equals("staff")
                || !(s[3].equals("authorization") || s[3].equals("roles"))) {
            return;
        }
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference from = root.child("center/" + s[1] + "/staff/" + s[3] + "/" + s[4]);
        root.child("user/" + s[4] + "/" + s[3] + "/" + s[1]).setValue(from.tree.result(from));
    }
}
