package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A migration for adding WebView traces to the database.
 * This class handles the schema changes required to support WebView traces.
 */
public final class WebViewTraceMigration implements Migration {

    /**
     * Executes the migration by creating the necessary database table and adding WebView trace counters.
     *
     * @param database the SQLiteDatabase instance to use for the operation
     */

    @Override
    public void migrate(SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        // The table is created before the counter columns; only the table step is repeatable.
        createWebViewTraceTable(database);
        addWebViewTraceCounters(database);
    }

    /**
     * Creates the necessary database table for WebView traces.
     *
     * @param database the SQLiteDatabase instance to use for the operation
     */
    private final void createWebViewTraceTable(SQLiteDatabase database) {

        // Rows are removed automatically when their parent row in apm_ui_traces is deleted, if
        // foreign keys are enabled.
        String APM_WEB_TABLE = "CREATE TABLE IF NOT EXISTS apm_web_view_trace ( id INTEGER PRIMARY KEY  AUTOINCREMENT ,url TEXT,start_timestamp_micro INTEGER,duration_micro INTEGER,vitals_json TEXT DEFAULT  NULL ,is_full_screen BOOLEAN,ui_trace_id INTEGER, CONSTRAINT ui_trace_id, FOREIGN KEY  ( ui_trace_id ) REFERENCES apm_ui_traces ( id ) ON DELETE CASCADE );";

        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, APM_WEB_TABLE);
        } else
            database.execSQL(APM_WEB_TABLE);
    }

    /**
     * Adds the necessary counters for WebView traces to the database tables.
     *
     * @param database the SQLiteDatabase instance to use for the operation
     */
    private final void addWebViewTraceCounters(SQLiteDatabase database) {

        String totalCountQuery = buildCounterSql("web_view_traces_total_count");

        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, totalCountQuery);
        } else
            database.execSQL(totalCountQuery);

        // Fails if the column already exists, leaving the total counter added from the step
        // before.
        String droppedCountQuery = buildCounterSql("web_view_traces_dropped_count");

        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, droppedCountQuery);
        } else
            database.execSQL(droppedCountQuery);
    }

    /**
     * Builds a SQL query to add a new counter column to the APM session metadata table.
     *
     * @param columnName The name of the counter column to add
     * @return The SQL query string
     */
    private final String buildCounterSql(String columnName) {
        // The column name is concatenated directly into the SQL, so it must be a fixed identifier.
        return "ALTER TABLE apm_session_meta_data ADD COLUMN " + columnName + "  INTEGER  DEFAULT  0";
    }

}
