/* Stand-in for Realm's sort order (see Realm). */
package io.realm;

public enum Sort {
    /**
     * Only DESCENDING here; Realm also has ASCENDING.
     */
    DESCENDING
}
