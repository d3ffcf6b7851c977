package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A class to manage the external trace migration by adding the necessary columns to the APM network log tables.
 */
public final class ExternalTraceMigration implements Migration {

    /**
     * Executes a SQL statement to add the "external_trace_id" column to the "apm_network_log" table.
     */
    private final void addApmExternalTraceId(SQLiteDatabase database) {
        // Always true for a non-null argument, so the instrumented call is the one that runs.
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE apm_network_log ADD COLUMN " +
                    "external_trace_id  INTEGER DEFAULT NULL ");
        } else {
            database.execSQL("ALTER TABLE apm_network_log ADD COLUMN " +
                    "external_trace_id  INTEGER DEFAULT NULL ");
        }
    }

    /**
     * Executes a SQL statement to add the "external_trace_start_time_millis" column to the "apm_network_log" table.
     */
    private final void addApmExternalTraceStartTime(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE apm_network_log ADD COLUMN " +
                    "external_trace_start_time_millis  INTEGER DEFAULT NULL ");
        } else {
            database.execSQL("ALTER TABLE apm_network_log ADD COLUMN " +
                    "external_trace_start_time_millis  INTEGER DEFAULT NULL ");
        }
    }

    /**
     * Executes a SQL statement to add the "external_trace_id" column to the "dangling_apm_network_log" table.
     */
    private final void addDanglingExternalTraceId(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE dangling_apm_network_log ADD COLUMN " +
                    "external_trace_id  INTEGER DEFAULT NULL ");
        } else {
            database.execSQL("ALTER TABLE dangling_apm_network_log ADD COLUMN " +
                    "external_trace_id  INTEGER DEFAULT NULL ");
        }
    }

    /**
     * Executes a SQL statement to add the "external_trace_start_time_millis" column to the "dangling_apm_network_log" table.
     */
    private final void addDanglingExternalTraceStartTime(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE dangling_apm_network_log ADD COLUMN " +
                    "external_trace_start_time_millis  INTEGER DEFAULT NULL ");
        } else {
            database.execSQL("ALTER TABLE dangling_apm_network_log ADD COLUMN " +
                    "external_trace_start_time_millis  INTEGER DEFAULT NULL ");
        }
    }

    /**
     * Performs the external trace migration by adding the necessary columns to the APM network log tables.
     */
    @Override
    public void migrate(final SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        // Both tables get the same two nullable columns; existing rows keep NULL for each.
        addApmExternalTraceId(database);
        addApmExternalTraceStartTime(database);
        // Each ALTER fails if its column already exists, and a failure part way leaves the earlier
        // columns added.
        addDanglingExternalTraceId(database);
        addDanglingExternalTraceStartTime(database);
    }
}
