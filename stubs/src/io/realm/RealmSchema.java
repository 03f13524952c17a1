/* Stand-in for Realm's schema (see Realm and RealmObjectSchema). */
package io.realm;

public class RealmSchema {
    public RealmObjectSchema create(String className) {
        return new RealmObjectSchema();
    }

    /**
     * Never null here; Realm returns null for a class it does not hold.
     */
    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema();
    }
}
