// Stand-in for Firebase Realtime Database (not served): a location with an order and a start, and its listeners.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final Repo repo;
    final List<String> path;
    final List<String> orderBy;
    private final Double start;

    Query(Repo repo, List<String> path, List<String> orderBy, Double start) {
        this.repo = repo;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
    }

    public Query orderByChild(String path) {
        if (orderBy != null) {
            throw new IllegalArgumentException("You can't combine multiple orderBy calls!");
        }
        // For "$key", "$value" or "$priority", the key check throws DatabaseException here;
        // Firebase throws IllegalArgumentException.
        return new Query(repo, this.path, Path.append(new ArrayList<>(), path), start);
    }

    public Query startAt(double value) {
        if (start != null) {
            throw new IllegalArgumentException("Can't call startAt() or equalTo() multiple times");
        }
        return new Query(repo, path, orderBy, value);
    }

    /** Child events: first an added event for every child in the query, then the changes. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.register(this, listener, null, false);
        return listener;
    }

    /** The value now, then again after every change. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.register(this, null, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.register(this, null, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unregister(listener);
    }

    boolean isFiltered() {
        return orderBy != null || start != null;
    }

    /** The children in the query, in its order (by the ordered child's value, then by key). */
    LinkedHashMap<String, Object> view(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<String, Object> entry : Repo.children(node).entrySet()) {
            if (start == null || Repo.compareValues(orderValue(entry.getValue()), start) >= 0) {
                entries.add(entry);
            }
        }
        if (orderBy != null) {
            entries.sort((a, b) -> {
                int byValue = Repo.compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
                return byValue != 0 ? byValue : Repo.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        LinkedHashMap<String, Object> view = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            view.put(entry.getKey(), entry.getValue());
        }
        return view;
    }

    /** The value the query orders a child by; without orderByChild, its (always empty) priority. */
    private Object orderValue(Object child) {
        return orderBy == null ? null : Repo.nodeAt(child, orderBy);
    }
}
