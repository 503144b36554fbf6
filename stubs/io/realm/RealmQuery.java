// Stand-in for Realm Java (not served): conditions on field paths (ANDed), evaluated against the in-memory store.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Condition> conditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private interface Test {
        boolean test(Object value);
    }

    private static final class Condition {
        final Field[] path;
        final Test test;

        Condition(Field[] path, Test test) {
            this.path = path;
            this.test = test;
        }
    }

    private RealmQuery<E> add(String fieldName, Object sample, Test test) {
        Field[] path = RealmStore.path(clazz, fieldName);
        if (sample != null) {
            Class<?> type = boxed(path[path.length - 1].getType());
            boolean numbers = Number.class.isAssignableFrom(type) && sample instanceof Number;
            if (!numbers && !type.isInstance(sample)) {
                throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                        + type.getSimpleName() + ", expected " + sample.getClass().getSimpleName() + ".");
            }
        }
        conditions.add(new Condition(path, test));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, value, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, value, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, value, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return add(fieldName, values != null && values.length > 0 ? values[0] : null, v -> {
            for (String value : values) {
                if (Objects.equals(v, value)) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, null, v -> v == null);
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(fieldName, value, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(fieldName, value, v -> v != null && compare(v, value) < 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(fieldName, value, v -> v != null && compare(v, value) <= 0);
    }

    public long count() {
        return evaluate().size();
    }

    /** The first match in insertion order, or null. */
    public E findFirst() {
        List<E> found = evaluate();
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, null, null, null, false);
    }

    /** Loaded at once; its listeners are still called once, after the post, as for a finished async query. */
    public RealmResults<E> findAllAsync() {
        return new RealmResults<>(realm, this, null, null, null, true);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        RealmStore.path(clazz, fieldName);
        return new RealmResults<>(realm, this, null, fieldName, sortOrder, false);
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<E> found = new ArrayList<>();
        // Another thread's open transaction holds this lock until it commits or cancels, so a
        // query here waits for it. Realm does not work this way: its readers go on at once and see
        // the last committed version.
        RealmStore.LOCK.lock();
        try {
            for (Object object : RealmStore.table(clazz)) {
                if (matches(object)) {
                    found.add((E) object);
                }
            }
        } finally {
            RealmStore.LOCK.unlock();
        }
        return found;
    }

    private boolean matches(Object object) {
        for (Condition condition : conditions) {
            if (!condition.test.test(RealmStore.valueAt(object, condition.path))) {
                return false;
            }
        }
        return true;
    }

    /** Stable sort on a field path; null sorts first in ascending order. */
    static <T> void sort(List<T> items, String fieldName, Sort sortOrder) {
        if (items.isEmpty()) {
            return;
        }
        Field[] path = RealmStore.path(items.get(0).getClass(), fieldName);
        Comparator<T> order = (a, b) -> {
            Object x = RealmStore.valueAt(a, path);
            Object y = RealmStore.valueAt(b, path);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return compare(x, y);
        };
        items.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object x, Object y) {
        if (x instanceof Number && y instanceof Number) {
            Number a = (Number) x;
            Number b = (Number) y;
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return Double.compare(a.doubleValue(), b.doubleValue());
            }
            return Long.compare(a.longValue(), b.longValue());
        }
        if (x instanceof Date && y instanceof Date) {
            return ((Date) x).compareTo((Date) y);
        }
        return ((Comparable) x).compareTo(y);
    }

    private static Class<?> boxed(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return Number.class;
    }
}
