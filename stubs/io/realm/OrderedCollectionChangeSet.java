// Stand-in for Realm Java (not served): the change set handed to collection listeners (the callers read none of it).
package io.realm;

public interface OrderedCollectionChangeSet {
}
