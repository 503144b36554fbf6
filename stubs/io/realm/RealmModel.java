// Stand-in for Realm Java (not served): marks a class whose instances the in-memory store keeps.
package io.realm;

public interface RealmModel {
}
