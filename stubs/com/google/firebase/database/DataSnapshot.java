// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of one location's
// value in the in-memory tree (see Repo); children come in the query's order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        String childKey = key;
        for (String segment : Query.split(path)) {
            childKey = segment;
        }
        return new DataSnapshot(childKey, Repo.valueAt(value, Query.split(path)));
    }

    public boolean exists() {
        return value != null;
    }

    /** String, Long, Double, Boolean, or a Map of those; null when nothing is there. */
    public Object getValue() {
        return Repo.toJava(value);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                children.add(new DataSnapshot(entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return key;
    }
}
