// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid;

import android.content.Context;

/**
 * The database file name and schema version handed to {@link ActiveAndroid#initialize(Configuration)}.
 */
public class Configuration {
    final Context context;
    final String databaseName;
    final int databaseVersion;

    private Configuration(Context context, String databaseName, int databaseVersion) {
        this.context = context;
        this.databaseName = databaseName;
        this.databaseVersion = databaseVersion;
    }

    public static class Builder {
        private final Context context;
        private String databaseName = "Application.db";
        private int databaseVersion = 1;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder setDatabaseName(String databaseName) {
            this.databaseName = databaseName;
            return this;
        }

        public Builder setDatabaseVersion(int databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Configuration create() {
            return new Configuration(context, databaseName, databaseVersion);
        }
    }
}
