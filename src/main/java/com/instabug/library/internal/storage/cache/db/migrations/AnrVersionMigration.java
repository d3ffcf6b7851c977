package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A class to manage adding the anr version and early anr columns to the anrs table.
 */
public final class AnrVersionMigration implements Migration {
    /**
     * Executes a SQL statement to add the "anr_version" column, defaulting to "v1", to the table.
     */
    private final void addAnrVersion(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            // Rows already present are tagged "v1" through the column default.
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE anrs_table ADD COLUMN anr_version  TEXT  DEFAULT  \"v1\"");
        } else
            database.execSQL("ALTER TABLE anrs_table ADD COLUMN anr_version  TEXT  DEFAULT  \"v1\"");
    }

    /**
     * Executes a SQL statement to add the "early anr" column to the table.
     */
    private final void addEarlyAnr(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE anrs_table ADD COLUMN early_anr  BOOLEAN  DEFAULT  0");
        } else
            database.execSQL("ALTER TABLE anrs_table ADD COLUMN early_anr  BOOLEAN  DEFAULT  0");
    }

    /**
     * Performs the migration by adding the anr version and early anr columns to the anrs table.
     */
    @Override
    public void migrate(final SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        addAnrVersion(database);

        if (database == null)
            return;

        // Existing rows get 0 for early_anr; fails if the column already exists.
        addEarlyAnr(database);
    }
}
