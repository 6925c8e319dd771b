// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The one in-process database. It starts empty, or with the JSON file that the system property
 * database.json names, loaded at the first getInstance().
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Tree tree = new Tree();
    private String base = "";

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String file = System.getProperty("database.json");
            if (file != null) {
                instance.tree.load(file);
            }
        }
        return instance;
    }

    /** The location that the URL's path names; the host only shows in the references' URLs. */
    public DatabaseReference getReferenceFromUrl(String url) {
        int host = url.indexOf("://");
        int slash = url.indexOf('/', host < 0 ? 0 : host + 3);
        base = slash < 0 ? url : url.substring(0, slash);
        String path = slash < 0 ? "" : url.substring(slash);
        try {
            return getReference().child(URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new DatabaseException("No UTF-8", e);
        }
    }

    /** The root, with the URL last given to getReferenceFromUrl. */
    public DatabaseReference getReference() {
        return new DatabaseReference(tree, base, "");
    }
}
