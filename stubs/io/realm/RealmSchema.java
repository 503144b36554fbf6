// Stand-in for Realm Java (not served): class schemas by name, built from the stored model classes.
package io.realm;

public class RealmSchema {
    RealmSchema() {
    }

    /** The schema of the model class with this simple name, or null when the store holds no such class. */
    public RealmObjectSchema get(String className) {
        // A class that was never stored gives null here, while Realm finds every model class.
        Class<?> type = RealmStore.modelClass(className);
        return type == null ? null : new RealmObjectSchema(type);
    }
}
