/* Stand-in for Realm's migration hook (see Realm): called when a file's version is older. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
