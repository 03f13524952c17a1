/* Stand-in for Realm's configuration (see Realm): names the file, schema version and migration. */
package io.realm;

import android.content.Context;

public class RealmConfiguration {
    final Context context;
    final String name;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        context = builder.context;
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {
        private final Context context;
        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder schemaVersion(long version) {
            // Negative versions are accepted here; Realm's builder rejects them.
            schemaVersion = version;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder name(String name) {
            // A null or empty name is accepted here; Realm's builder rejects it.
            this.name = name;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
