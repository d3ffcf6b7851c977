package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A migration for adding Compose spans to the database.
 * This class handles the schema changes required to support Compose spans.
 */
public final class ComposeSpansMigration implements Migration {

    /**
     * Executes the migration by creating the necessary database table and adding Compose span counters.
     */
    @Override
    public void migrate(SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        // The table is created first; its IF NOT EXISTS makes this step repeatable, unlike the
        // column additions.
        createComposeSpansTable(database);
        addComposeSpanCounters(database);
    }

    /**
     * Creates the necessary database table for Compose spans.
     *
     * @param database the SQLiteDatabase instance to use for the operation
     */
    private final void createComposeSpansTable(SQLiteDatabase database) {
        // Rows are removed automatically when their session in apm_session_table is deleted, if
        // foreign keys are enabled.
        String query = "CREATE TABLE IF NOT EXISTS apm_compose_spans ( span_id INTEGER PRIMARY KEY AUTOINCREMENT,composable_name TEXT,spans TEXT,session_id INTEGER,show_as_screen BOOLEAN DEFAULT  0 ,duration_micros INTEGER DEFAULT  NULL ,start_timestamp_micros INTEGER DEFAULT  NULL , CONSTRAINT session_id FOREIGN KEY (session_id) REFERENCES apm_session_table(session_id) ON DELETE CASCADE )";
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, query);
        } else
            database.execSQL(query);
    }

    /**
     * Adds the necessary counters for Compose spans to the database tables.
     *
     * @param database the SQLiteDatabase instance to use for the operation
     */
    private final void addComposeSpanCounters(SQLiteDatabase database) {
        // Existing session rows get 0 for both counters through the column default.
        String totalCountQuery = "ALTER TABLE apm_session_meta_data" +
                " ADD COLUMN compose_spans_total_count  INTEGER  DEFAULT  0";

		if (database instanceof SQLiteDatabase) {
			SQLiteInstrumentation.execSQL(database, totalCountQuery);
		} else
			database.execSQL(totalCountQuery);

        // Fails if the column already exists, so the migration is not repeatable after the first
        // ALTER succeeds.
        String droppedCountQuery = "ALTER TABLE apm_session_meta_data" +
                " ADD COLUMN compose_spans_dropped_count  INTEGER  DEFAULT  0";

        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, droppedCountQuery);
        } else
            database.execSQL(droppedCountQuery);
    }
}
