/*
 * Extends the APM schema for fragment spans. migrate creates a fragment spans table and its events
 * table, then adds two count columns to apm_session_meta_data, then adds a user_modified flag to
 * both network log tables. Each step is a helper that takes the same database, and nothing runs
 * when the database is null.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.instabug.library.internal.storage.cache.db.ColumnChecker
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation

class FragmentSpansMigration : Migration {
    override fun migrate(database: SQLiteDatabase?) {
        if (database == null) {
            return
        }

        // Create fragment spans tables
        createFragmentSpansTables(database)

        // Add fragment span count columns to session metadata table
        addFragmentSpanCounts(database)

        // Add user_modified column to network logs tables
        addUserModifiedToNetworkLogs(database)
    }

    /**
     * Both tables use IF NOT EXISTS. The events table comes second because its fragment_id foreign
     * key references apm_fragment_spans(id), and both foreign keys declare cascading deletes.
     */
    private fun createFragmentSpansTables(database: SQLiteDatabase) {
        // Create apm_fragment_spans table
        SQLiteInstrumentation.execSQL(
            database,
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans " +
                    "( id INTEGER PRIMARY KEY  AUTOINCREMENT ," +
                    "fragment_name TEXT," +
                    "app_launch_id TEXT DEFAULT  NULL ," +
                    "session_id INTEGER, " +
                    "CONSTRAINT session_id FOREIGN KEY (session_id) REFERENCES apm_session_table(session_id) " +
                    " ON DELETE CASCADE " +
                    " )"
        )

        // Create apm_fragment_spans_events table
        SQLiteInstrumentation.execSQL(
            database,
            "CREATE TABLE IF NOT EXISTS apm_fragment_spans_events " +
                    "( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "event_name TEXT," +
                    "start_time INTEGER," +
                    "duration INTEGER," +
                    "fragment_id INTEGER, " +
                    "CONSTRAINT fragment_id FOREIGN KEY (fragment_id) REFERENCES apm_fragment_spans(id) ON DELETE CASCADE )"
        )
    }

    private fun addFragmentSpanCounts(database: SQLiteDatabase) {
        val tableName = "apm_session_meta_data"
        // A name is kept only when ColumnChecker reports it missing, and a null means that column
        // is skipped below. For example, if only fragment_spans_total_count exists, just
        // fragment_spans_dropped_count is added.
        val totalCountColumn = if (!ColumnChecker.hasColumn(
                database, tableName,
                "fragment_spans_total_count"
            )
        ) {
            "fragment_spans_total_count"
        } else null

        val droppedCountColumn = if (!ColumnChecker.hasColumn(
                database, tableName,
                "fragment_spans_dropped_count"
            )
        ) {
            "fragment_spans_dropped_count"
        } else null

        totalCountColumn?.let { addIntegerColumn(database, it) }
        droppedCountColumn?.let { addIntegerColumn(database, it) }
    }

    private fun addIntegerColumn(database: SQLiteDatabase, columnName: String) {
        // No space sits between the two %s, so the type argument carries its own leading space.
        // This yields, for example, ALTER TABLE apm_session_meta_data ADD COLUMN
        // fragment_spans_total_count INTEGER DEFAULT 0.
        val addColumnTemplate = "ALTER TABLE %s ADD COLUMN %s%s DEFAULT 0"
        SQLiteInstrumentation.execSQL(
            database,
            String.format(
                addColumnTemplate,
                "apm_session_meta_data",
                columnName,
                " INTEGER"
            )
        )
    }

    /**
     * apm_network_log and dangling_apm_network_log get the same flag, and existing rows read as 0.
     */
    private fun addUserModifiedToNetworkLogs(database: SQLiteDatabase) {
        SQLiteInstrumentation.execSQL(
            database,
            "ALTER TABLE apm_network_log ADD COLUMN " +
                    "user_modified BOOLEAN DEFAULT  0"
        )
        SQLiteInstrumentation.execSQL(
            database,
            "ALTER TABLE dangling_apm_network_log ADD COLUMN " +
                    "user_modified BOOLEAN DEFAULT  0"
        )
    }
}
