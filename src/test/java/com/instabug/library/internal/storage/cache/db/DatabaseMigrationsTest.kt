/*
 * Checks that the database opened after Instabug.start has every table and column listed in added,
 * and that the network_logs and instabug_logs tables are gone. Each column is looked up by
 * querying its table with LIMIT 0. That returns no rows but still gives the cursor its column
 * names, so getColumnIndex returns -1 only when a column is absent.
 */
package com.instabug.library.internal.storage.cache.db

import com.instabug.library.Instabug
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatabaseMigrationsTest {
    /**
     * Maps each table name to the columns the opened database must contain. A new expected column
     * is checked by adding it to its table's list.
     */
    private val added = mapOf(
        "anrs_table" to listOf("anr_version", "early_anr"),
        "apm_compose_spans" to listOf("show_as_screen", "duration_micros", "start_timestamp_micros"),
        "apm_session_meta_data" to listOf(
            "compose_spans_total_count", "compose_spans_dropped_count",
            "fragment_spans_total_count", "fragment_spans_dropped_count",
            "web_view_traces_total_count", "web_view_traces_dropped_count"
        ),
        "crashes_table" to listOf("fingerprint"),
        "apm_network_log" to listOf("external_trace_id", "external_trace_start_time_millis", "user_modified", "network_latency_spans"),
        "dangling_apm_network_log" to listOf("external_trace_id", "external_trace_start_time_millis", "user_modified", "network_latency_spans"),
        "apm_fragment_spans" to listOf("fragment_name", "app_launch_id", "session_id"),
        "apm_fragment_spans_events" to listOf("event_name", "start_time", "duration", "fragment_id"),
        "surveys_table" to listOf("session_id"),
        "session_table" to listOf("v2_session_sent"),
        "apm_web_view_trace" to listOf("url", "start_timestamp_micro", "duration_micro", "vitals_json", "is_full_screen", "ui_trace_id"),
    )

    @Test
    fun `the database opened through the start has every migrated table and column`() {
        Instabug.start(RuntimeEnvironment.getApplication())
        val db = DatabaseManager.getInstance().openDatabase()
        added.forEach { (table, columns) ->
            columns.forEach { column ->
                val found = db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.getColumnIndex(column) != -1 }
                // The message names table.column, so a failure shows which column is missing.
                assertTrue("$table.$column", found)
            }
        }
        // sqlite_master lists the database's tables. A count of 0 means neither legacy name
        // exists.
        val legacy = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('network_logs', 'instabug_logs')", null)
        assertTrue(legacy.use { it.count == 0 })
    }
}
