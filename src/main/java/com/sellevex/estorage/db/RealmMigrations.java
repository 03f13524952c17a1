/*
 * Upgrades the RemoteFolder schema one version at a time: each step bumps oldVersion, so a version
 * 0 file runs all three steps in order and ends at 3.
 */
package com.sellevex.estorage.db;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class RealmMigrations implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        // version 0 -> 1
        if(oldVersion==0) {
            schema.create("RemoteFolder")
                    .addField("datestamp", Long.class)
                    .addField("name", String.class)
                    .addField("path", String.class);

            oldVersion++;
        }

        // version 1 -> 2: long primary key "id"
        if (oldVersion == 1) {
            schema.get("RemoteFolder")
                    .addField("id", long.class, FieldAttribute.PRIMARY_KEY);

            oldVersion++;
        }

        // version 2 -> 3: "id" becomes a String primary key
        if (oldVersion == 2) {
            // The long id is replaced by a String primary key, and datestamp, the field
            // FolderRepository sorts on, is indexed.
            schema.get("RemoteFolder")
                    .removeField("id")
                    .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                    .addIndex("datestamp");

            oldVersion++;
        }
    }
}
