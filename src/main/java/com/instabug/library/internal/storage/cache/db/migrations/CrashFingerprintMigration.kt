/*
 * Adds a nullable fingerprint TEXT column to crashes_table only when a probe of the table shows it
 * is missing. migrate calls hasFingerprintColumn before issuing the ALTER TABLE, so a second run
 * leaves the schema unchanged.
 */
package com.instabug.library.internal.storage.cache.db.migrations

import android.database.sqlite.SQLiteDatabase
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation

class CrashFingerprintMigration : Migration {
    override fun migrate(db: SQLiteDatabase) {
        if (hasFingerprintColumn(db)) return

        SQLiteInstrumentation.execSQL(
            db,
            "ALTER TABLE crashes_table ADD COLUMN fingerprint TEXT DEFAULT NULL;"
        )
    }

    private fun hasFingerprintColumn(database: SQLiteDatabase): Boolean {
        var hasColumn = false
        try {
            // LIMIT 0 returns no rows but still exposes the column names, so getColumnIndex yields
            // -1 only when fingerprint is absent.
            val cursor = SQLiteInstrumentation.rawQuery(
                database,
                "SELECT * FROM crashes_table LIMIT 0",
                arrayOf()
            )
            cursor?.let {
                val columnIndex = try {
                    it.getColumnIndex("fingerprint")
                } finally {
                    it.close()
                }
                hasColumn = columnIndex != -1
            }
        } catch (e: Throwable) {
            // Any failure while inspecting the table counts as a missing column
            hasColumn = false
        }
        return hasColumn
    }
}
