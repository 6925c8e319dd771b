// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One location in the tree, by its path from the root. Writes are applied at once; the Task they
 * return succeeds when the new data can be read.
 */
public class DatabaseReference extends Query {
    DatabaseReference(Tree tree, String base, String path) {
        super(tree, base, path);
    }

    /** A location below this one; the path may hold several segments, as "a/b". */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(tree, base, Tree.join(path, pathString));
    }

    /** A new child whose key is unique and sorts after those pushed before it. */
    public DatabaseReference push() {
        return child(tree.pushKey());
    }

    /** The last segment of the path, null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Replaces the value here: String, number, Boolean, Map, List or bean; null deletes it. */
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap(path, Mapper.toNode(value)));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each relative path of the map (it may hold several segments) at once; null deletes. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> nodes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            nodes.put(Tree.join(path, entry.getKey()), Mapper.toNode(entry.getValue()));
        }
        return write(nodes);
    }

    private Task<Void> write(Map<String, Object> nodes) {
        tree.write(nodes);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        done.setResult(null);
        return done.getTask();
    }

    /** The URL of this location: the database URL and the encoded path. */
    @Override
    public String toString() {
        StringBuilder url = new StringBuilder(base);
        try {
            for (String segment : Tree.segments(path)) {
                url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new DatabaseException("No UTF-8", e);
        }
        return url.toString();
    }
}
