// Stand-in for Realm Java (not served): per-thread handle on the in-memory store: queries, transactions, listeners.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * One instance per thread, counted: getDefaultInstance opens it, close releases it, and the last
 * close drops the listeners registered through it. Listeners run on the thread's looper (the main
 * looper for a thread without one), posted after the commit that changed what they watch.
 * Results on a looper thread take in other threads' commits when that post runs, as Realm's do.
 */
public class Realm implements Closeable {
    private static final ThreadLocal<Realm> CURRENT = new ThreadLocal<>();
    private static RealmConfiguration defaultConfiguration;

    final Thread thread = Thread.currentThread();
    private final Looper looper = Looper.myLooper();
    private final int generation = RealmStore.generation;
    private Handler handler;
    private int refCount;
    private boolean closed;
    private boolean deliveryPending;
    private final List<Object> observed = new ArrayList<>();
    volatile long seen = RealmStore.version;

    private Realm() {
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Starts the process's store, empty (the store lives in memory, like the process). */
    public static synchronized void init(Context context) {
        // Each call empties the store and starts a new generation, so instances opened before it
        // are replaced; Realm.init keeps the data on disk.
        RealmStore.reset();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // Kept, but getDefaultInstance never reads it; Realm opens the file that the default
        // configuration names.
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (!RealmStore.initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        Realm realm = CURRENT.get();
        if (realm == null || realm.closed || realm.generation != RealmStore.generation) {
            realm = new Realm();
            CURRENT.set(realm);
            RealmStore.opened(realm);
        }
        realm.refCount++;
        return realm;
    }

    /** The open instance of this thread, for listeners registered on a stored object. */
    static Realm current() {
        Realm realm = CURRENT.get();
        if (realm == null || realm.closed || realm.generation != RealmStore.generation) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
        return realm;
    }

    @Override
    public void close() {
        // No thread check: Realm throws IllegalStateException when close is called from a thread
        // other than the one that opened the instance.
        if (refCount > 0 && --refCount == 0) {
            shut();
            RealmStore.closed(this);
            if (CURRENT.get() == this) {
                CURRENT.remove();
            }
        }
    }

    void shut() {
        synchronized (this) {
            closed = true;
            observed.clear();
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        RealmStore.beginWrite();
        try {
            transaction.execute(this);
        } catch (Throwable e) {
            RealmStore.cancelWrite();
            throw e;
        }
        RealmStore.commitWrite(this);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        RealmStore.requireWrite();
        checkNotNull(object);
        return RealmStore.manage(object, false, true, new IdentityHashMap<>());
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        RealmStore.requireWrite();
        checkNotNull(object);
        if (RealmStore.primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return RealmStore.manage(object, true, false, new IdentityHashMap<>());
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    /** Stores the object, or updates the stored one with its primary key; a class without one is inserted. */
    public void insertOrUpdate(RealmModel object) {
        RealmStore.requireWrite();
        checkNotNull(object);
        RealmStore.manage(object, true, false, new IdentityHashMap<>());
    }

    public void insertOrUpdate(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) {
            insertOrUpdate(object);
        }
    }

    /** Unmanaged deep copies: later writes to the store leave them as they are. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        IdentityHashMap<Object, Object> done = new IdentityHashMap<>();
        RealmStore.LOCK.lock();
        try {
            for (E object : realmObjects) {
                copies.add(RealmStore.detach(object, done));
            }
        } finally {
            RealmStore.LOCK.unlock();
        }
        return copies;
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    // ---- what this thread's results see, and the listeners registered through this instance

    long readVersion() {
        // On a thread without a looper this returns the newest commit, so results there see other
        // threads' writes at once; Realm keeps such a thread at its version until refresh or a
        // write transaction.
        if (looper != null && Thread.currentThread() == thread && !closed && !RealmStore.isWriter()) {
            return seen;
        }
        return RealmStore.version;
    }

    void observe(Object target) {
        // This throws only when the process has no main looper; Realm throws for any thread
        // without its own looper, while this stub lets such a thread listen and posts its
        // listeners to the main looper.
        if (looper == null && Looper.getMainLooper() == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
            }
            if (indexOf(target) < 0) {
                observed.add(target);
            }
        }
    }

    synchronized void unobserve(Object target) {
        int index = indexOf(target);
        if (index >= 0) {
            observed.remove(index);
        }
    }

    private int indexOf(Object target) {
        for (int i = 0; i < observed.size(); i++) {
            if (observed.get(i) == target) {
                return i;
            }
        }
        return -1;
    }

    synchronized ObjectObservation observation(RealmModel object) {
        for (Object target : observed) {
            if (target instanceof ObjectObservation && ((ObjectObservation) target).object == object) {
                return (ObjectObservation) target;
            }
        }
        return null;
    }

    void scheduleDelivery() {
        Handler target;
        synchronized (this) {
            if (closed || deliveryPending || (looper == null && observed.isEmpty())) {
                return;
            }
            if (handler == null) {
                Looper loop = looper != null ? looper : Looper.getMainLooper();
                if (loop == null) {
                    return;
                }
                handler = new Handler(loop);
            }
            deliveryPending = true;
            target = handler;
        }
        target.post(this::deliver);
    }

    private void deliver() {
        List<Object> targets;
        synchronized (this) {
            deliveryPending = false;
            if (closed) {
                return;
            }
            targets = new ArrayList<>(observed);
        }
        seen = RealmStore.version;
        for (Object target : targets) {
            synchronized (this) {
                if (indexOf(target) < 0) {
                    continue;
                }
            }
            if (target instanceof RealmResults) {
                ((RealmResults<?>) target).deliverChanges();
            } else {
                ((ObjectObservation) target).deliverChanges();
            }
        }
    }

    /** The listeners on one stored object. */
    static final class ObjectObservation {
        final RealmModel object;
        final List<RealmChangeListener<RealmModel>> listeners = new ArrayList<>();
        private List<Object> last;

        ObjectObservation(RealmModel object) {
            this.object = object;
            last = fingerprint();
        }

        private List<Object> fingerprint() {
            List<Object> out = new ArrayList<>();
            RealmStore.LOCK.lock();
            try {
                boolean valid = RealmStore.isManaged(object);
                out.add(valid);
                if (valid) {
                    RealmStore.fingerprint(object, 1, out);
                }
            } finally {
                RealmStore.LOCK.unlock();
            }
            return out;
        }

        void deliverChanges() {
            List<Object> now = fingerprint();
            if (now.equals(last)) {
                return;
            }
            last = now;
            for (RealmChangeListener<RealmModel> listener : new ArrayList<>(listeners)) {
                if (listeners.contains(listener)) {
                    listener.onChange(object);
                }
            }
        }
    }
}
