// Stands in for the ActiveAndroid ORM (com.activeandroid), which no registry serves: a small working replacement
// over android.database.sqlite with only the members the app calls.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Opens the database named by the configuration. There is no scan for model classes: a model's table is
 * created from its annotations the first time that model is saved, selected or deleted.
 */
public final class ActiveAndroid {
    private static DatabaseHelper helper;

    private ActiveAndroid() {
    }

    /**
     * A second call without {@link #dispose()} in between keeps the database already open.
     */
    public static synchronized void initialize(Configuration configuration) {
        if (helper == null) {
            helper = new DatabaseHelper(configuration);
        }
    }

    public static synchronized void dispose() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Returns the open database with the table of the given model created if it was not yet.
     *
     * @throws IllegalStateException before {@link #initialize(Configuration)}
     */
    public static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize() has not been called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (helper.createdTables.add(table.getTableName())) {
            db.execSQL(table.createTableSql());
        }
        return db;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        /** Tables already ensured on this open database. */
        final Set<String> createdTables = new HashSet<String>();

        DatabaseHelper(Configuration configuration) {
            super(configuration.context, configuration.databaseName, null, configuration.databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Tables are created when their model is first used.
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // No migration scripts: tables missing after an upgrade are created when their model is first used.
        }
    }
}
