/*
 * Adds three columns (show_as_screen, duration_micros and start_timestamp_micros) to
 * apm_compose_spans by running a fixed list of ALTER TABLE statements. The list is built once when
 * the object is constructed. migrate runs the statements in order and does nothing when the
 * database is null.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation

class ComposeSpansColumnsMigration : Migration {
    /**
     * Adds the show_as_screen, duration_micros and start_timestamp_micros columns
     * to the compose spans table.
     */
    private val statements = listOf(
        String.format(
            "ALTER TABLE apm_compose_spans ADD COLUMN %s %S  DEFAULT  %s",
            "show_as_screen",
            " BOOLEAN",
            "0"
        ),
        String.format(
            "ALTER TABLE apm_compose_spans ADD COLUMN %s %S  DEFAULT  %s",
            "duration_micros",
            " INTEGER",
            " NULL "
        ),
        String.format(
            "ALTER TABLE apm_compose_spans ADD COLUMN %s %S  DEFAULT  %s",
            "start_timestamp_micros",
            " INTEGER",
            " NULL "
        ),
    )

    override fun migrate(database: SQLiteDatabase?) {
        if (database == null) return

        // Statements run one at a time in list order, so an exception from one stops the loop
        // after the earlier columns were already added.
        statements.forEach { statement ->
            SQLiteInstrumentation.execSQL(
                database,
                statement
            )
        }
    }
}
