package com.instabug.library.internal.storage.cache.db

import android.database.sqlite.SQLiteDatabase

object ColumnChecker {
    /** True when [table] has [column]; a missing table has no columns. */
    @JvmStatic
    fun hasColumn(db: SQLiteDatabase, table: String, column: String): Boolean = runCatching {
        // LIMIT 0 reads no rows, only the column names. A missing table makes rawQuery throw, and
        // that gives false.
        db.rawQuery("SELECT * FROM $table LIMIT 0", null).use { it.getColumnIndex(column) != -1 }
    }.getOrDefault(false)
}
