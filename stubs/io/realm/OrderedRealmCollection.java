// Stand-in for Realm Java (not served): the list view shared by RealmResults and RealmList.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
    E first();

    E first(E defaultValue);

    RealmResults<E> sort(String fieldName, Sort sortOrder);
}
