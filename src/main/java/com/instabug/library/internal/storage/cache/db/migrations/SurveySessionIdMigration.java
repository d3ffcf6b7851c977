package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A class to manage the add session id migration by adding the necessary column to the surveys table.
 */
public final class SurveySessionIdMigration implements Migration {

    /**
     * Executes a SQL statement to add the "session_id" column to the "surveys_table".
     */
    private final void addSessionId(SQLiteDatabase database) {
        // Existing surveys get a NULL session_id through the column default.
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE surveys_table ADD COLUMN " +
                    "session_id  TEXT  DEFAULT   NULL ");
        } else
            database.execSQL("ALTER TABLE surveys_table ADD COLUMN " +
                    "session_id  TEXT  DEFAULT   NULL ");
    }

    /**
     * Performs the session id migration by adding the necessary column to the surveys table.
     */
    @Override
    public void migrate(final SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        addSessionId(database);
    }
}
