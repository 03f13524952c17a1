/*
 * Stand-in for one class's schema in Realm (see Realm). Objects are stored as JSON by field name,
 * so a schema change needs no rewrite of the data: the calls are accepted as they come.
 */
package io.realm;

public class RealmObjectSchema {
    /**
     * Ignores every call; Realm changes the schema and rejects a field that already exists.
     */
    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        return this;
    }

    public RealmObjectSchema removeField(String name) {
        return this;
    }

    public RealmObjectSchema addIndex(String name) {
        return this;
    }
}
