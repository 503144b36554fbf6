// Stand-in for Realm Java (not served): base of the model classes: validity, delete, change listeners.
package io.realm;

public abstract class RealmObject implements RealmModel {
    /** Set when the object is deleted from the store; unmanaged objects count as valid, as in Realm. */
    transient boolean realmDeleted;

    public final boolean isValid() {
        return !realmDeleted;
    }

    public final void deleteFromRealm() {
        RealmStore.delete(this);
    }

    /** Called after each commit that changed this object's fields (or those of what it links to). */
    @SuppressWarnings("unchecked")
    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (!RealmStore.isManaged(this)) {
            throw new IllegalArgumentException("RealmObject not managed by Realm, which is required to add a listener.");
        }
        Realm realm = Realm.current();
        Realm.ObjectObservation observation = realm.observation(this);
        if (observation == null) {
            observation = new Realm.ObjectObservation(this);
            realm.observe(observation);
        }
        if (!observation.listeners.contains(listener)) {
            observation.listeners.add((RealmChangeListener<RealmModel>) listener);
        }
    }

    /** Drops the listeners added to this object through this thread's instance. */
    public final void removeAllChangeListeners() {
        if (!realmDeleted && !RealmStore.isManaged(this)) {
            throw new IllegalArgumentException("Cannot remove listener from this unmanaged RealmObject (created outside of Realm)");
        }
        Realm realm = Realm.current();
        Realm.ObjectObservation observation = realm.observation(this);
        if (observation != null) {
            realm.unobserve(observation);
        }
    }
}
