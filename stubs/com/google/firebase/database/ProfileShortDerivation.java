// Stands in for the database server's derivation of center/<c>/student/profile_short from center/<c>/student/profile, written from the app's readers and writers; no published source copied or recalled.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps center/<c>/student/profile_short/<key> in step with each write under
 * center/<c>/student/profile/<key>: the short fields of the profile, or nothing once the profile
 * is gone. active stays as the short profile had it; a new short profile is active, as a student
 * added or approved in the app is let in.
 */
final class ProfileShortDerivation {
    private static final String[] FIELDS = {"name", "id", "roll", "gender", "image", "contact",
            "course", "courseName", "batch", "batchName"};

    private ProfileShortDerivation() {
    }

    static void afterWrite(String path) {
        String[] segments = Tree.segments(path);
        if (segments.length < 5 || !segments[0].equals("center") || !segments[2].equals("student")
                || !segments[3].equals("profile")) {
            return;
        }
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        String student = "center/" + segments[1] + "/student/";
        DatabaseReference shortRef = root.child(student + "profile_short/" + segments[4]);
        Object profile = root.tree.result(root.child(student + "profile/" + segments[4]));
        if (!(profile instanceof Map)) {
            shortRef.setValue(null);
            return;
        }
        Map<String, Object> shortProfile = new HashMap<>();
        for (String field : FIELDS) {
            shortProfile.put(field, ((Map<?, ?>) profile).get(field));
        }
        Object old = root.tree.result(shortRef);
        shortProfile.put("active", old instanceof Map ? ((Map<?, ?>) old).get("active") : Boolean.TRUE);
        shortRef.setValue(shortProfile);
    }
}
