// Stand-in for Realm Java (not served): list field of a model; once its owner is stored, added objects are stored too.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {
    private final List<E> items = new ArrayList<>();
    /** Set when the object holding the list is stored; changes then need a transaction. */
    transient boolean managed;

    public RealmList() {
    }

    List<E> items() {
        return items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E element) {
        if (managed) {
            RealmStore.requireWrite();
            element = RealmStore.manageForList(element);
            RealmStore.version++;
        }
        items.add(location, element);
        modCount++;
    }

    @Override
    public E set(int location, E element) {
        if (managed) {
            RealmStore.requireWrite();
            element = RealmStore.manageForList(element);
            RealmStore.version++;
        }
        return items.set(location, element);
    }

    @Override
    public E remove(int location) {
        if (managed) {
            RealmStore.requireWrite();
            RealmStore.version++;
        }
        modCount++;
        return items.remove(location);
    }

    @Override
    public E first() {
        if (items.isEmpty()) {
            throw new IndexOutOfBoundsException("The list is empty.");
        }
        return items.get(0);
    }

    @Override
    public E first(E defaultValue) {
        return items.isEmpty() ? defaultValue : items.get(0);
    }

    /** The list's items sorted on a field path, following later changes of the list. */
    @Override
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        // Works on an unmanaged list too; Realm throws UnsupportedOperationException for sort
        // outside managed mode.
        return new RealmResults<>(null, null, this, fieldName, sortOrder, false);
    }
}
