/* Stand-in for Realm's field attributes (see RealmObjectSchema). */
package io.realm;

public enum FieldAttribute {
    /**
     * Only PRIMARY_KEY here; Realm also has INDEXED and REQUIRED.
     */
    PRIMARY_KEY
}
