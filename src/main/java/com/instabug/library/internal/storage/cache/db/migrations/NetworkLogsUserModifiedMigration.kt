/*
 * Adds a user_modified BOOLEAN column, defaulting to 0, to network_logs only when ColumnChecker
 * reports it missing, so repeated runs leave the table as it is.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.instabug.library.internal.storage.cache.db.ColumnChecker
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation

class NetworkLogsUserModifiedMigration : Migration {
    override fun migrate(db: SQLiteDatabase) {
        val hasUserModifiedColumn = ColumnChecker.hasColumn(
            db,
            "network_logs",
            "user_modified"
        )
        if (hasUserModifiedColumn) {
            return
        }

        SQLiteInstrumentation.execSQL(
            db,
            "ALTER TABLE network_logs" +
                    " ADD COLUMN user_modified  BOOLEAN DEFAULT 0"
        )
    }
}
