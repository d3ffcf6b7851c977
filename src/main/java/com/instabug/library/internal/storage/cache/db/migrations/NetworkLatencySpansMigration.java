package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * A class to manage the network latency spans migration by adding the necessary column to the APM network log tables.
 */
public final class NetworkLatencySpansMigration implements Migration {

    /**
     * Executes a SQL statement to add the "network_latency_spans" column to the "dangling_apm_network_log" table.
     */
    private final void addDanglingLatencySpans(SQLiteDatabase database) {
        // Always true for a non-null argument, so the instrumented call is the one that runs.
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE dangling_apm_network_log ADD COLUMN network_latency_spans  TEXT");
        } else
            database.execSQL("ALTER TABLE dangling_apm_network_log ADD COLUMN network_latency_spans  TEXT");
    }


    /**
     * Executes a SQL statement to add the "network_latency_spans" column to the "apm_network_log" table.
     */
    private final void addApmNetworkLatencySpans(SQLiteDatabase database) {
        if (database instanceof SQLiteDatabase) {
            SQLiteInstrumentation.execSQL(database, "ALTER TABLE apm_network_log ADD COLUMN network_latency_spans  TEXT");
        } else
            database.execSQL("ALTER TABLE apm_network_log ADD COLUMN network_latency_spans  TEXT");
    }

    /**
     * Performs the network latency spans migration by adding the necessary columns to the APM network log tables.
     */
    @Override
    public void migrate(SQLiteDatabase database) {
        // A null database skips the migration entirely.
        if (database == null)
            return;

        // Both ALTERs fail if the column already exists, so this must run once per upgrade.
        addDanglingLatencySpans(database);
        addApmNetworkLatencySpans(database);
    }

}
