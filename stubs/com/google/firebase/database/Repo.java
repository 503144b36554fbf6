// Stand-in for Firebase Realtime Database (not served): the in-process tree, its listeners and the events they get.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Nodes are stored the way the database holds them: String, Long, Double, Boolean, or a sorted
 * map of children (lists become maps keyed "0", "1", ...). A write replaces the maps along its
 * path (nothing stored is changed in place), then every listener whose view changed gets its
 * events, posted to the main looper in Firebase's order: removed, added, moved, changed, value.
 */
final class Repo {
    /** Keys that read as 32-bit integers first, by number; then the others, as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = intKey(a);
        Integer y = intKey(b);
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
    private Executor mainThread;

    // ---- writes

    void write(Map<List<String>, Object> writes) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Object tree = root;
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                tree = setIn(tree, write.getKey(), 0, normalize(write.getValue()));
            }
            root = tree;
            for (Registration registration : registrations) {
                for (List<String> path : writes.keySet()) {
                    if (related(registration.query.path, path)) {
                        registration.update(root, events);
                        break;
                    }
                }
            }
        }
        post(events);
    }

    private static Object setIn(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            children.putAll(children(node));
        }
        String key = path.get(index);
        Object child = setIn(children.get(key), path, index + 1, value);
        if (child == null) {
            children.remove(key);
        } else {
            children.put(key, child);
        }
        return children.isEmpty() ? null : children;
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- listeners

    void register(Query query, ChildEventListener child, ValueEventListener value, boolean once) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            Registration registration = new Registration(query, child, value);
            registration.update(root, events);
            if (!once) {
                registrations.add(registration);
            } else {
                events.add(() -> registration.active = false);
            }
        }
        post(events);
    }

    synchronized void unregister(Object listener) {
        if (listener == null) {
            throw new NullPointerException("listener must not be null");
        }
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.child == listener || registration.value == listener) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** The database is left behind: its listeners are told nothing more. */
    synchronized void close() {
        for (Registration registration : registrations) {
            registration.active = false;
        }
        registrations.clear();
    }

    private void post(List<Runnable> events) {
        if (events.isEmpty()) {
            return;
        }
        Executor target;
        synchronized (this) {
            if (mainThread == null) {
                Looper main = Looper.getMainLooper();
                if (main != null) {
                    Handler handler = new Handler(main);
                    mainThread = handler::post;
                } else {
                    mainThread = Executors.newSingleThreadExecutor(r -> {
                        Thread thread = new Thread(r, "FirebaseDatabaseEventTarget");
                        thread.setDaemon(true);
                        return thread;
                    });
                }
            }
            target = mainThread;
        }
        target.execute(() -> {
            for (Runnable event : events) {
                event.run();
            }
        });
    }

    /** One listener on one query, with the view it was last told about. */
    private static final class Registration {
        final Query query;
        final ChildEventListener child;
        final ValueEventListener value;
        volatile boolean active = true;
        private LinkedHashMap<String, Object> children;
        private Object current;
        private boolean told;

        Registration(Query query, ChildEventListener child, ValueEventListener value) {
            this.query = query;
            this.child = child;
            this.value = value;
        }

        void update(Object root, List<Runnable> events) {
            Object node = nodeAt(root, query.path);
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            if (value != null) {
                List<String> order = null;
                Object shown = node;
                if (query.isFiltered()) {
                    LinkedHashMap<String, Object> view = query.view(node);
                    order = new ArrayList<>(view.keySet());
                    TreeMap<String, Object> filtered = new TreeMap<>(KEY_ORDER);
                    filtered.putAll(view);
                    shown = filtered.isEmpty() ? null : filtered;
                }
                if (!told || !Objects.equals(shown, current)) {
                    told = true;
                    current = shown;
                    DataSnapshot snapshot = new DataSnapshot(key, shown, order);
                    // Neither listener's onCancelled is ever called here: with no server and no
                    // security rules, no read is refused. Firebase calls onCancelled when the
                    // server denies a read.
                    events.add(() -> {
                        if (active) {
                            value.onDataChange(snapshot);
                        }
                    });
                }
                return;
            }
            LinkedHashMap<String, Object> before = children == null ? new LinkedHashMap<>() : children;
            LinkedHashMap<String, Object> after = query.view(node);
            children = after;
            Map<String, String> previousBefore = previousKeys(before);
            Map<String, String> previousAfter = previousKeys(after);
            for (Map.Entry<String, Object> entry : before.entrySet()) {
                if (!after.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue(), null);
                    events.add(() -> {
                        if (active) {
                            child.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                if (!before.containsKey(entry.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue(), null);
                    String previous = previousAfter.get(entry.getKey());
                    events.add(() -> {
                        if (active) {
                            child.onChildAdded(snapshot, previous);
                        }
                    });
                }
            }
            List<Runnable> changed = new ArrayList<>();
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                String key0 = entry.getKey();
                if (!before.containsKey(key0) || Objects.equals(before.get(key0), entry.getValue())) {
                    continue;
                }
                DataSnapshot snapshot = new DataSnapshot(key0, entry.getValue(), null);
                String previous = previousAfter.get(key0);
                if (!Objects.equals(previousBefore.get(key0), previous) && query.orderBy != null) {
                    events.add(() -> {
                        if (active) {
                            child.onChildMoved(snapshot, previous);
                        }
                    });
                }
                changed.add(() -> {
                    if (active) {
                        child.onChildChanged(snapshot, previous);
                    }
                });
            }
            events.addAll(changed);
        }

        private static Map<String, String> previousKeys(LinkedHashMap<String, Object> view) {
            Map<String, String> previous = new HashMap<>();
            String last = null;
            for (String key : view.keySet()) {
                previous.put(key, last);
                last = key;
            }
            return previous;
        }
    }

    // ---- nodes

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = children(node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /** A written value as the database stores it; null, an empty map or an empty list store nothing. */
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) < 9.0E18) {
                return (long) number;
            }
            return number;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value instanceof Enum ? ((Enum<?>) value).name() : value.toString();
        }
        TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new DatabaseException("Only Maps with String keys are supported, but found " + entry.getKey());
                }
                putChild(children, Path.checkKey((String) entry.getKey()), normalize(entry.getValue()));
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(children, String.valueOf(index++), normalize(item));
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                putChild(children, String.valueOf(i), normalize(Array.get(value, i)));
            }
        } else {
            return normalize(ClassMapper.serialize(value));
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(TreeMap<String, Object> children, String key, Object child) {
        if (child != null) {
            children.put(key, child);
        }
    }

    /** A node as getValue() gives it: maps whose keys are mostly 0..n-1 become lists. */
    static Object toPlain(Object node, List<String> order) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> children = children(node);
        int max = -1;
        boolean list = true;
        for (String key : children.keySet()) {
            Integer index = intKey(key);
            if (index == null || index < 0) {
                list = false;
                break;
            }
            max = Math.max(max, index);
        }
        if (list && max < 2 * children.size()) {
            List<Object> items = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                items.set(Integer.parseInt(entry.getKey()), toPlain(entry.getValue(), null));
            }
            return items;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        for (String key : order != null ? order : children.keySet()) {
            plain.put(key, toPlain(children.get(key), null));
        }
        return plain;
    }

    static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) {
            return null;
        }
        long number = Long.parseLong(key);
        return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : null;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int rankA = rank(a);
        int rankB = rank(b);
        if (rankA != rankB) {
            return Integer.compare(rankA, rankB);
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }
}
