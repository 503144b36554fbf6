// Stand-in for Realm Java (not served): live query results: re-read after commits, with change listeners.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the matches of a query (or the items of a RealmList), sorted when asked. After a commit
 * the next read sees the new contents (on a looper thread: once the commit's post has run there),
 * and the listeners are called when what they watch changed.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    /**
     * Every ordered-collection listener gets this same object on every call, whatever changed.
     * Realm instead passes a change set that lists the inserted, deleted and changed indexes.
     */
    private static final OrderedCollectionChangeSet CHANGE_SET = new OrderedCollectionChangeSet() {
    };

    private final Realm realm;
    private final RealmQuery<E> query;
    private final RealmList<E> list;
    private final String sortField;
    private final Sort sortOrder;
    private List<E> items;
    private long evaluatedAt;
    private boolean asyncPending;
    private List<Object> lastSeen;
    private final List<Object> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query, RealmList<E> list, String sortField, Sort sortOrder, boolean async) {
        this.realm = realm;
        this.query = query;
        this.list = list;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
        refresh();
        if (async && realm != null) {
            asyncPending = true;
            realm.observe(this);
            realm.scheduleDelivery();
        }
    }

    private void refresh() {
        evaluatedAt = realm != null ? realm.readVersion() : RealmStore.version;
        List<E> found;
        if (query != null) {
            found = query.evaluate();
        } else {
            RealmStore.LOCK.lock();
            try {
                found = new ArrayList<>(list.items());
            } finally {
                RealmStore.LOCK.unlock();
            }
        }
        if (sortField != null) {
            RealmQuery.sort(found, sortField, sortOrder);
        }
        items = found;
    }

    private List<E> items() {
        long version = realm != null ? realm.readVersion() : RealmStore.version;
        if (version != evaluatedAt) {
            refresh();
        }
        return items;
    }

    @Override
    public E get(int location) {
        return items().get(location);
    }

    @Override
    public int size() {
        return items().size();
    }

    /** Iterates over the contents as they were when the iteration began. */
    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(items()).iterator();
    }

    @Override
    public E first() {
        List<E> current = items();
        if (current.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return current.get(0);
    }

    @Override
    public E first(E defaultValue) {
        List<E> current = items();
        return current.isEmpty() ? defaultValue : current.get(0);
    }

    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(realm, query, list, fieldName, sortOrder, false);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        removeListener(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        if (realm != null && !asyncPending) {
            realm.unobserve(this);
        }
    }

    private void addListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        // Results sorted from a RealmList carry no instance, so this stub refuses a listener on
        // them even when the list is stored. Realm accepts listeners on results taken from a
        // managed list.
        if (realm == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        realm.observe(this);
        if (lastSeen == null) {
            lastSeen = snapshot();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private void removeListener(Object listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && realm != null && !asyncPending) {
            realm.unobserve(this);
        }
    }

    private List<Object> snapshot() {
        List<Object> out = new ArrayList<>();
        RealmStore.LOCK.lock();
        try {
            for (E item : items()) {
                if (item instanceof RealmModel) {
                    RealmStore.fingerprint(item, 1, out);
                } else {
                    out.add(item);
                }
            }
        } finally {
            RealmStore.LOCK.unlock();
        }
        return out;
    }

    /** Runs on the listeners' looper after a commit (and once after findAllAsync). */
    @SuppressWarnings("unchecked")
    void deliverChanges() {
        boolean loaded = asyncPending;
        asyncPending = false;
        if (listeners.isEmpty()) {
            realm.unobserve(this);
            return;
        }
        List<Object> now = snapshot();
        if (!loaded && now.equals(lastSeen)) {
            return;
        }
        lastSeen = now;
        for (Object listener : new ArrayList<>(listeners)) {
            if (!listeners.contains(listener)) {
                continue;
            }
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            } else {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, CHANGE_SET);
            }
        }
    }
}
