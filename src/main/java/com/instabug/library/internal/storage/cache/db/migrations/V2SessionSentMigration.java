package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A class to manage the v2_session_sent migration by adding the necessary column to the session_table table.
 */
public final class V2SessionSentMigration implements Migration {
    /**
     * Executes a SQL statement to add the "v2_session_sent" column to the "session_table" table.
     */
    private final void addV2SessionSent(SQLiteDatabase database) {
        // Existing sessions get 1 through the column default, so they count as already sent.
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE session_table ADD COLUMN " +
                    "v2_session_sent  BOOLEAN  DEFAULT  1");
        } else
            database.execSQL("ALTER TABLE session_table ADD COLUMN " +
                    "v2_session_sent  BOOLEAN  DEFAULT  1");
    }

    @Override
    public void migrate(final SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        addV2SessionSent(database);
    }
}
