// Stand-in for the Firebase Realtime Database client, written from its callers; no published source copied or recalled.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * The in-process database: one tree of nodes and the listeners on it. A node is null (absent), a
 * String, Long, Double, Boolean, or a non-empty TreeMap of children in key order. Nodes are never
 * changed once stored: a write copies the maps on its path, so a snapshot keeps what it saw.
 */
final class Tree {
    /** Keys that are 32-bit integers first, by number, then the others as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = intKey(a), y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long pushCount;

    /** A listener added to a query. */
    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean child, once;
        boolean delivered;
        Object last;

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }

    static Integer intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) {
            return null;
        }
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static String[] segments(String path) {
        List<String> list = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                list.add(segment);
            }
        }
        return list.toArray(new String[0]);
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : segments(child)) {
            joined.append(joined.length() == 0 ? "" : "/").append(segment);
        }
        return joined.toString();
    }

    static Object valueAt(Object node, String path) {
        for (String segment : segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Loads a JSON file as the whole tree. */
    synchronized void load(String file) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            root = Mapper.toNode(fromJson(new JSONObject(text)));
        } catch (Exception e) {
            throw new DatabaseException("Can't load " + file, e);
        }
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.opt(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Every write goes through here: each path (joined segments) gets its node, null deleting it,
     * all at once. Then the server-side triggers run and the listeners are told.
     */
    void write(Map<String, Object> nodesByPath) {
        synchronized (this) {
            for (Map.Entry<String, Object> entry : nodesByPath.entrySet()) {
                root = put(root, segments(entry.getKey()), 0, entry.getValue());
            }
        }
        for (String path : nodesByPath.keySet()) {
            ServerTriggers.afterWrite(path);
        }
        post(() -> {
            List<Registration> all;
            synchronized (this) {
                all = new ArrayList<>(registrations);
            }
            for (Registration registration : all) {
                if (registration.child) {
                    refresh(registration);
                }
            }
            for (Registration registration : all) {
                if (!registration.child) {
                    refresh(registration);
                }
            }
        });
    }

    private static Object put(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>(KEYS);
        if (node instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> children = (Map<String, Object>) node;
            map.putAll(children);
        }
        Object child = put(map.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            map.remove(segments[index]);
        } else {
            map.put(segments[index], child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * What a query sees: for a plain reference the node itself, else the matching children in
     * query order (null when none match).
     */
    synchronized Object result(Query query) {
        Object node = valueAt(root, query.path);
        if (!query.isQuery()) {
            return node;
        }
        if (!(node instanceof Map)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> KEYS.compare(a.getKey(), b.getKey());
        if (query.orderChild != null) {
            children.sort((a, b) -> {
                int order = compare(valueAt(a.getValue(), query.orderChild), valueAt(b.getValue(), query.orderChild));
                return order != 0 ? order : byKey.compare(a, b);
            });
        }
        LinkedHashMap<String, Object> matching = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if ((!query.hasStart || compare(query, child.getKey(), child.getValue(), query.start) >= 0)
                    && (!query.hasEnd || compare(query, child.getKey(), child.getValue(), query.end) <= 0)) {
                matching.put(child.getKey(), child.getValue());
            }
        }
        if (query.limitLast > 0 && matching.size() > query.limitLast) {
            Iterator<String> keys = matching.keySet().iterator();
            for (int drop = matching.size() - query.limitLast; drop > 0; drop--) {
                keys.next();
                keys.remove();
            }
        }
        return matching.isEmpty() ? null : matching;
    }

    private static int compare(Query query, String key, Object node, Object bound) {
        if (query.orderChild == null) {
            // A numeric bound is compared as its text, so endAt(5) with orderByKey compares keys
            // with "5". The Firebase client instead throws IllegalArgumentException when
            // orderByKey is combined with a bound that is not a String.
            return KEYS.compare(key, String.valueOf(bound));
        }
        return compare(valueAt(node, query.orderChild), bound);
    }

    /** Null first, then false, true, numbers, strings, and objects last, all objects equal. */
    private static int compare(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Long && b instanceof Long) {
            return Long.compare((Long) a, (Long) b);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a instanceof String ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        return value instanceof Number ? 3 : value instanceof String ? 4 : 5;
    }

    /** A key that sorts after every earlier one: the time in millis, then a count, each at a fixed width. */
    synchronized String pushKey() {
        // Keys here are 21 decimal digits; for example, time 1 with count 1 gives
        // 000000000000100000001. The Firebase client's push keys are 20 characters from a
        // 64-letter alphabet and end in random characters rather than a count.
        return String.format(Locale.ROOT, "%013d%08d", System.currentTimeMillis(), ++pushCount);
    }

    void addListener(Query query, Object listener, boolean child, boolean once) {
        Registration registration = new Registration(query, listener, child, once);
        synchronized (this) {
            registrations.add(registration);
        }
        post(() -> refresh(registration));
    }

    synchronized void removeListener(Query query, Object listener, boolean child) {
        registrations.removeIf(r -> r.listener == listener && r.child == child && r.query.path.equals(query.path));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Tells one listener what changed since it was last told, if anything did. */
    private void refresh(Registration registration) {
        Object old, now;
        synchronized (this) {
            if (!registrations.contains(registration)) {
                return;
            }
            now = result(registration.query);
            if (registration.delivered && Objects.equals(now, registration.last)) {
                return;
            }
            old = registration.last;
            registration.last = now;
            registration.delivered = true;
            if (registration.once) {
                registrations.remove(registration);
            }
        }
        DatabaseReference ref = registration.query.getRef();
        if (!registration.child) {
            ((ValueEventListener) registration.listener).onDataChange(new DataSnapshot(ref, now));
        } else {
            fireChildEvents((ChildEventListener) registration.listener, ref, children(old), children(now));
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /**
     * Removals first, then the new children in order: added, changed, and moved for those outside
     * the longest run of children that kept their old order. Each previousChildName is already in
     * place when its event comes, so a listener that mirrors the list stays in step.
     */
    private static void fireChildEvents(ChildEventListener listener, DatabaseReference ref,
                                        Map<String, Object> old, Map<String, Object> now) {
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (!now.containsKey(child.getKey())) {
                listener.onChildRemoved(new DataSnapshot(ref.child(child.getKey()), child.getValue()));
            }
        }
        Map<String, Integer> oldIndex = new HashMap<>();
        for (String key : old.keySet()) {
            oldIndex.put(key, oldIndex.size());
        }
        List<String> keys = new ArrayList<>(now.keySet());
        int size = keys.size(), best = -1;
        int[] length = new int[size], back = new int[size];
        for (int i = 0; i < size; i++) {
            Integer position = oldIndex.get(keys.get(i));
            if (position == null) {
                continue;
            }
            length[i] = 1;
            back[i] = -1;
            for (int j = 0; j < i; j++) {
                Integer before = oldIndex.get(keys.get(j));
                if (before != null && before < position && length[j] + 1 > length[i]) {
                    length[i] = length[j] + 1;
                    back[i] = j;
                }
            }
            if (best < 0 || length[i] > length[best]) {
                best = i;
            }
        }
        Set<String> inPlace = new HashSet<>();
        for (int i = best; i >= 0; i = back[i]) {
            inPlace.add(keys.get(i));
        }
        for (int i = 0; i < size; i++) {
            String key = keys.get(i), previous = i == 0 ? null : keys.get(i - 1);
            DataSnapshot snapshot = new DataSnapshot(ref.child(key), now.get(key));
            if (!old.containsKey(key)) {
                listener.onChildAdded(snapshot, previous);
                continue;
            }
            if (!Objects.equals(old.get(key), now.get(key))) {
                listener.onChildChanged(snapshot, previous);
            }
            if (!inPlace.contains(key)) {
                listener.onChildMoved(snapshot, previous);
            }
        }
    }
}
