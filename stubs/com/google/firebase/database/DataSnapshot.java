// Stand-in for Firebase Realtime Database (not served): an unchanging copy of the data at a location.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataSnapshot {
    private final String key;
    private final Object node;
    private final List<String> order;

    /** order: the children's order in the query the snapshot comes from, or null for key order. */
    DataSnapshot(String key, Object node, List<String> order) {
        this.key = key;
        this.node = node;
        this.order = order;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double, Boolean, Map of children or List (for keys 0..n-1), or null. */
    public Object getValue() {
        return Repo.toPlain(node, order);
    }

    /** The value mapped onto a class by its public fields and setters, named as @PropertyName says. */
    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(getValue(), valueType);
    }

    public DataSnapshot child(String path) {
        List<String> keys = Path.append(Collections.<String>emptyList(), path);
        return new DataSnapshot(keys.get(keys.size() - 1), Repo.nodeAt(node, keys), null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (String child : order != null ? order : Repo.children(node).keySet()) {
            children.add(new DataSnapshot(child, Repo.children(node).get(child), null));
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
