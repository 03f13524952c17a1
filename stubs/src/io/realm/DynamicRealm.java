/* Stand-in for Realm's schema-level view used by migrations (see Realm). */
package io.realm;

/**
 * Offers only getSchema here, without Realm's object access.
 */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema();

    public RealmSchema getSchema() {
        return schema;
    }
}
