// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The value at a location when it was read. The children of a query's snapshot come in the
 * query's order, all others by key.
 */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Tree.valueAt(node, path));
    }

    public boolean hasChildren() {
        return node instanceof Map;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) child.getKey()), child.getValue()));
            }
        }
        return children;
    }

    /** String, Long (whole numbers), Double, Boolean, Map, List, or null when nothing is here. */
    public Object getValue() {
        return Mapper.toPlain(node);
    }

    /** The value as a boxed or primitive type, String, Map, List or a bean with a no-arg constructor. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Mapper.convert(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
