// Stand-in for Realm Java (not served): one class schema: its fields, plus fields a migration adds.
package io.realm;

import java.util.HashSet;
import java.util.Set;

public class RealmObjectSchema {
    private final Class<?> type;
    private final Set<String> added = new HashSet<>();

    RealmObjectSchema(Class<?> type) {
        this.type = type;
    }

    public boolean hasField(String fieldName) {
        return added.contains(fieldName) || RealmStore.field(type, fieldName) != null;
    }

    /**
     * Ignores fieldType; Realm rejects unsupported field types.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        if (hasField(fieldName)) {
            throw new IllegalArgumentException("Field already exists in '" + type.getSimpleName() + "': " + fieldName);
        }
        added.add(fieldName);
        return this;
    }
}
