// Stand-in for Realm Java (not served): the one in-memory store of the process: tables, write lock, rollback, field paths.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stored objects are the instances the callers handed in (managed = stored), so writes to their
 * fields persist. One lock serialises transactions and query evaluation; a transaction that throws
 * is rolled back from a copy of every stored object's fields taken when it began. A field written
 * outside a transaction is found by the next one, undone and refused with Realm's exception.
 */
final class RealmStore {
    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<Object>> tables = new HashMap<>();
    private static final Set<Object> managed = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();
    private static final List<Realm> openRealms = new ArrayList<>();
    static volatile long version;
    static volatile int generation;
    static volatile boolean initialized;
    private static volatile Thread writer;
    private static Rollback rollback;
    /** The stored state as the last write left it, to find fields changed outside a transaction. */
    private static Rollback committed;

    private RealmStore() {
    }

    /** Realm.init: a new process-wide store, empty, with no open instance or listener left over. */
    static void reset() {
        LOCK.lock();
        try {
            // Realm keeps its data in a file, so calling Realm.init again there loses no stored
            // objects. Here every stored object is dropped and every open instance is shut.
            tables.clear();
            managed.clear();
            committed = null;
            generation++;
            version++;
            initialized = true;
        } finally {
            LOCK.unlock();
        }
        synchronized (openRealms) {
            for (Realm realm : openRealms) {
                realm.shut();
            }
            openRealms.clear();
        }
    }

    static void opened(Realm realm) {
        synchronized (openRealms) {
            openRealms.add(realm);
        }
    }

    static void closed(Realm realm) {
        synchronized (openRealms) {
            openRealms.remove(realm);
        }
    }

    // ---- transactions

    static boolean isWriter() {
        return writer == Thread.currentThread();
    }

    static void beginWrite() {
        if (isWriter()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        LOCK.lock();
        writer = Thread.currentThread();
        rollback = new Rollback();
        // Realm throws at such a write and keeps its data; stored objects here are plain instances,
        // so the write is found and undone here, at the next transaction.
        if (committed != null && !committed.sameAs(rollback)) {
            committed.restore();
            version++;
            endWrite();
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    static void commitWrite(Realm realm) {
        try {
            // Objects set on stored links or lists during the transaction are stored only here, at
            // commit. Until then, queries in the same transaction do not find them. Realm stores
            // an unmanaged object as soon as it is set on a managed link field.
            manageLinked();
            version++;
            realm.seen = version;
            committed = new Rollback();
        } finally {
            endWrite();
        }
        List<Realm> realms;
        synchronized (openRealms) {
            realms = new ArrayList<>(openRealms);
        }
        for (Realm each : realms) {
            each.scheduleDelivery();
        }
    }

    static void cancelWrite() {
        try {
            rollback.restore();
            committed = rollback;
            version++;
        } finally {
            endWrite();
        }
    }

    private static void endWrite() {
        writer = null;
        rollback = null;
        LOCK.unlock();
    }

    static void requireWrite() {
        if (!isWriter()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    // ---- storing

    static boolean isManaged(Object object) {
        LOCK.lock();
        try {
            return managed.contains(object);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Stores object (and what it links to) and returns the stored instance. An object whose
     * primary key is stored already is, when strict, a clash; otherwise the stored one is
     * returned, with the new values copied onto it when update is set.
     */
    @SuppressWarnings("unchecked")
    static <E> E manage(E object, boolean update, boolean strict, Map<Object, Object> done) {
        if (object == null || managed.contains(object)) {
            return object;
        }
        Object mapped = done.get(object);
        if (mapped != null) {
            return (E) mapped;
        }
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        Object existing = key == null ? null : findByKey(type, key, get(key, object));
        if (existing != null) {
            if (strict) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: '"
                        + get(key, object) + "' (" + type.getSimpleName() + ")");
            }
            done.put(object, existing);
            if (update) {
                copyFields(object, existing, done);
            }
            return (E) existing;
        }
        done.put(object, object);
        tables.computeIfAbsent(type, t -> new ArrayList<>()).add(object);
        managed.add(object);
        version++;
        for (Field field : fields(type)) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                set(field, object, manage(value, update, false, done));
            } else if (value instanceof RealmList) {
                RealmList<Object> list = (RealmList<Object>) value;
                list.managed = true;
                List<Object> items = list.items();
                for (int i = 0; i < items.size(); i++) {
                    items.set(i, manage(items.get(i), update, false, done));
                }
            }
        }
        return object;
    }

    /** An object added to a stored list is stored too: updated by primary key, or inserted. */
    static <E> E manageForList(E element) {
        if (!(element instanceof RealmModel) || managed.contains(element)) {
            return element;
        }
        boolean keyed = primaryKey(element.getClass()) != null;
        return manage(element, keyed, false, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private static void copyFields(Object from, Object to, Map<Object, Object> done) {
        for (Field field : fields(from.getClass())) {
            Object value = get(field, from);
            if (value instanceof RealmModel) {
                set(field, to, manage(value, true, false, done));
            } else if (value instanceof RealmList) {
                RealmList<Object> source = (RealmList<Object>) value;
                RealmList<Object> target = (RealmList<Object>) get(field, to);
                if (target == null) {
                    target = new RealmList<>();
                    target.managed = true;
                    set(field, to, target);
                }
                List<Object> items = new ArrayList<>();
                for (Object item : source.items()) {
                    items.add(manage(item, true, false, done));
                }
                target.items().clear();
                target.items().addAll(items);
            } else {
                set(field, to, value);
            }
        }
    }

    /** Objects that a commit finds linked from stored objects but not stored are stored with them. */
    private static void manageLinked() {
        Map<Object, Object> done = new IdentityHashMap<>();
        for (Object object : new ArrayList<>(managed)) {
            for (Field field : fields(object.getClass())) {
                Object value = get(field, object);
                if (value instanceof RealmModel && !managed.contains(value)) {
                    set(field, object, manage(value, primaryKey(value.getClass()) != null, false, done));
                } else if (value instanceof RealmList) {
                    List<?> items = ((RealmList<?>) value).items();
                    ((RealmList<?>) value).managed = true;
                    for (int i = 0; i < items.size(); i++) {
                        setItem(items, i, manageForList(items.get(i)));
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void setItem(List<T> items, int index, Object value) {
        items.set(index, (T) value);
    }

    static void delete(Object object) {
        requireWrite();
        if (!managed.remove(object)) {
            throw new IllegalStateException("Object not managed by Realm, or already deleted.");
        }
        tables.get(object.getClass()).removeIf(o -> o == object);
        for (Object other : managed) {
            for (Field field : fields(other.getClass())) {
                Object value = get(field, other);
                if (value == object) {
                    set(field, other, null);
                } else if (value instanceof RealmList) {
                    ((RealmList<?>) value).items().removeIf(o -> o == object);
                }
            }
        }
        // Only this flag marks the deletion: the object keeps its field values and can still be
        // read. Realm throws IllegalStateException when any field of a deleted object is accessed.
        if (object instanceof RealmObject) {
            ((RealmObject) object).realmDeleted = true;
        }
        version++;
    }

    private static Object findByKey(Class<?> type, Field key, Object value) {
        for (Object object : table(type)) {
            if (Objects.equals(get(key, object), value)) {
                return object;
            }
        }
        return null;
    }

    static List<Object> table(Class<?> type) {
        List<Object> table = tables.get(type);
        return table == null ? Collections.emptyList() : table;
    }

    static Class<?> modelClass(String simpleName) {
        LOCK.lock();
        try {
            // Only classes that have had an object stored since the last reset have a table here.
            // A model class that was never stored therefore gives null, whereas Realm's schema
            // lists every model class of the configuration even when it has no rows.
            for (Class<?> type : tables.keySet()) {
                if (type.getSimpleName().equals(simpleName)) {
                    return type;
                }
            }
            return null;
        } finally {
            LOCK.unlock();
        }
    }

    // ---- detached copies (copyFromRealm)

    @SuppressWarnings("unchecked")
    static <E> E detach(E object, Map<Object, Object> done) {
        if (!(object instanceof RealmModel)) {
            return object;
        }
        Object copy = done.get(object);
        if (copy != null) {
            return (E) copy;
        }
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No no-argument constructor in " + object.getClass(), e);
        }
        done.put(object, copy);
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : ((RealmList<Object>) value).items()) {
                    list.items().add(detach(item, done));
                }
                value = list;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            } else {
                value = detach(value, done);
            }
            set(field, copy, value);
        }
        return (E) copy;
    }

    // ---- change detection: what a listener sees of an object, one link deep

    static void fingerprint(Object object, int depth, List<Object> out) {
        out.add(new Identity(object));
        for (Field field : fields(object.getClass())) {
            Object value = get(field, object);
            if (value instanceof RealmModel) {
                if (depth > 0) {
                    fingerprint(value, depth - 1, out);
                } else {
                    out.add(new Identity(value));
                }
            } else if (value instanceof RealmList) {
                List<?> items = ((RealmList<?>) value).items();
                out.add(items.size());
                for (Object item : items) {
                    if (item instanceof RealmModel && depth > 0) {
                        fingerprint(item, depth - 1, out);
                    } else {
                        out.add(item instanceof RealmModel ? new Identity(item) : item);
                    }
                }
            } else if (value instanceof Date) {
                out.add(((Date) value).getTime());
            } else {
                out.add(value);
            }
        }
    }

    private static final class Identity {
        private final Object object;

        Identity(Object object) {
            this.object = object;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Identity && ((Identity) other).object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }

    // ---- reflection

    /** The stored fields of a model class: declared ones up to RealmObject, not static or transient. */
    static List<Field> fields(Class<?> type) {
        List<Field> cached = fieldCache.get(type);
        if (cached != null) {
            return cached;
        }
        List<Field> found = new ArrayList<>();
        for (Class<?> k = type; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field field : k.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // A field carrying Realm's Ignore annotation is still collected and stored here.
                // Realm leaves such fields out of the schema.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                found.add(field);
            }
        }
        fieldCache.put(type, found);
        return found;
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The fields along a path such as "room.id"; every step but the last must be a link. */
    static Field[] path(Class<?> type, String path) {
        String[] names = path.split("\\.");
        Field[] fields = new Field[names.length];
        Class<?> current = type;
        for (int i = 0; i < names.length; i++) {
            Field field = field(current, names[i]);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '"
                        + current.getSimpleName() + "'.");
            }
            fields[i] = field;
            current = field.getType();
            // A RealmList field is not a RealmModel, so a path through a list, such as list.field,
            // is refused here. Realm accepts such a path and matches when any element of the list
            // does.
            if (i < names.length - 1 && !RealmModel.class.isAssignableFrom(current)) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' in class '"
                        + field.getDeclaringClass().getSimpleName() + "' is not a link.");
            }
        }
        return fields;
    }

    /** The value at the end of a path; null when a link on the way is null. */
    static Object valueAt(Object object, Field[] path) {
        Object value = object;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = get(field, value);
        }
        return value;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What a transaction that throws is rolled back to: tables and every stored object's fields. */
    private static final class Rollback {
        private final Map<Class<?>, List<Object>> savedTables = new HashMap<>();
        private final Map<Object, Object[]> savedFields = new IdentityHashMap<>();
        private final Map<RealmList<?>, List<Object>> savedLists = new IdentityHashMap<>();

        Rollback() {
            for (Map.Entry<Class<?>, List<Object>> entry : tables.entrySet()) {
                savedTables.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            for (Object object : managed) {
                List<Field> fields = fields(object.getClass());
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), object);
                    if (values[i] instanceof RealmList) {
                        savedLists.put((RealmList<?>) values[i], new ArrayList<>(((RealmList<?>) values[i]).items()));
                    }
                }
                savedFields.put(object, values);
            }
        }

        boolean sameAs(Rollback now) {
            if (!savedTables.equals(now.savedTables) || savedLists.size() != now.savedLists.size()
                    || savedFields.size() != now.savedFields.size()) {
                return false;
            }
            for (Map.Entry<RealmList<?>, List<Object>> entry : savedLists.entrySet()) {
                if (!entry.getValue().equals(now.savedLists.get(entry.getKey()))) {
                    return false;
                }
            }
            for (Map.Entry<Object, Object[]> entry : savedFields.entrySet()) {
                if (!java.util.Arrays.equals(entry.getValue(), now.savedFields.get(entry.getKey()))) {
                    return false;
                }
            }
            return true;
        }

        @SuppressWarnings("unchecked")
        void restore() {
            for (Object object : managed) {
                if (!savedFields.containsKey(object)) {
                    for (Field field : fields(object.getClass())) {
                        Object value = get(field, object);
                        if (value instanceof RealmList && !savedLists.containsKey(value)) {
                            ((RealmList<?>) value).managed = false;
                        }
                    }
                }
            }
            tables.clear();
            tables.putAll(savedTables);
            managed.clear();
            for (Map.Entry<Object, Object[]> entry : savedFields.entrySet()) {
                Object object = entry.getKey();
                managed.add(object);
                if (object instanceof RealmObject) {
                    ((RealmObject) object).realmDeleted = false;
                }
                List<Field> fields = fields(object.getClass());
                for (int i = 0; i < fields.size(); i++) {
                    set(fields.get(i), object, entry.getValue()[i]);
                }
            }
            for (Map.Entry<RealmList<?>, List<Object>> entry : savedLists.entrySet()) {
                List<Object> items = (List<Object>) entry.getKey().items();
                items.clear();
                items.addAll(entry.getValue());
            }
        }
    }
}
