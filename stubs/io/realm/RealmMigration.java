// Stand-in for Realm Java (not served): schema migration hook; the in-memory store starts empty, so it never runs.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
