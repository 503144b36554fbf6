// Stand-in for Realm Java (not served): called on the listener's looper after a commit changed what it watches.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
