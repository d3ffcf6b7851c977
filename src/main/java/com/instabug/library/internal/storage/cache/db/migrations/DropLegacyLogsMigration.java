package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Represents a database migration that drops legacy logs tables.
 * Used to clean up obsolete log tables when upgrading the database.
 */
public final class DropLegacyLogsMigration implements Migration {
    /**
     * Performs the migration to drop legacy logs tables.
     *
     * @param database SQLiteDatabase - The database object to operate on
     */

    @Override
    public void migrate(SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null) return;

        // IF EXISTS lets this run on databases where either table is already gone, so it is
        // repeatable.
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS network_logs");
        } else
            database.execSQL("DROP TABLE IF EXISTS network_logs");
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "DROP TABLE IF EXISTS instabug_logs");
        } else
            database.execSQL("DROP TABLE IF EXISTS instabug_logs");
    }
}
