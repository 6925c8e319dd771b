// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

/**
 * A location with an optional order, range and limit. Children are ordered by key unless
 * orderByChild names a child path; startAt/endAt/equalTo bound that order, both ends inclusive.
 */
public class Query {
    final Tree tree;
    final String base;
    final String path;
    String orderChild;
    boolean ordered, hasStart, hasEnd;
    Object start, end;
    int limitLast;

    Query(Tree tree, String base, String path) {
        this.tree = tree;
        this.base = base;
        this.path = path;
    }

    boolean isQuery() {
        return ordered || hasStart || hasEnd || limitLast > 0;
    }

    private Query copy() {
        Query query = new Query(tree, base, path);
        query.orderChild = orderChild;
        query.ordered = ordered;
        query.hasStart = hasStart;
        query.hasEnd = hasEnd;
        query.start = start;
        query.end = end;
        query.limitLast = limitLast;
        return query;
    }

    public Query orderByChild(String path) {
        Query query = copy();
        query.ordered = true;
        query.orderChild = path;
        return query;
    }

    public Query orderByKey() {
        Query query = copy();
        query.ordered = true;
        query.orderChild = null;
        return query;
    }

    private Query bound(Object value, boolean atStart, boolean atEnd) {
        Query query = copy();
        Object node = Mapper.toNode(value);
        if (atStart) {
            query.hasStart = true;
            query.start = node;
        }
        if (atEnd) {
            query.hasEnd = true;
            query.end = node;
        }
        return query;
    }

    public Query startAt(double value) {
        return bound(value, true, false);
    }

    public Query endAt(double value) {
        return bound(value, false, true);
    }

    public Query equalTo(String value) {
        return bound(value, true, true);
    }

    public Query equalTo(double value) {
        return bound(value, true, true);
    }

    /** Keeps only the last limit children of the order. */
    public Query limitToLast(int limit) {
        Query query = copy();
        query.limitLast = limit;
        return query;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(tree, base, path);
    }

    /** Nothing to do: every read is local. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Called on the main looper with the current value, then after every change to it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        tree.addListener(this, listener, false, false);
        return listener;
    }

    /** Called once on the main looper with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        tree.addListener(this, listener, false, true);
    }

    /** Called on the main looper for each child now there, then for each later change. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        tree.addListener(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        tree.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        tree.removeListener(this, listener, true);
    }
}
