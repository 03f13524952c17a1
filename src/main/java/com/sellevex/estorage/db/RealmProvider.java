/*
 * Opens the "estorage.realm" file at schema version 3, which matches the last step of
 * RealmMigrations; raising it needs a matching migration step.
 */
package com.sellevex.estorage.db;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;

public class RealmProvider {

    private static RealmMigration migrations = new RealmMigrations();

    public static Realm openRealm(Context context) {
        return Realm.getInstance(new RealmConfiguration.Builder(context)
                .schemaVersion(3)
                .migration(migrations)
                .name("estorage.realm")
                .build());
    }
}
