package com.instabug.apm

import com.instabug.library.internal.storage.cache.db.DatabaseManager

/** The features response with APM and the given parts of it on. */
fun apmFeatures(vararg parts: String) = """{"apm":{"enabled":true${parts.joinToString("") { ",$it" }}}}"""

/** The rows of [table] that [selection] picks, in [orderBy] order, each as its values by column. */
fun rows(table: String, selection: String? = null, args: Array<String>? = null, orderBy: String = "id"): List<Map<String, String?>> =
    DatabaseManager.getInstance().openDatabase().query(table, null, selection, args, null, null, orderBy).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor else null }
            .map { row -> row.columnNames.indices.associate { row.getColumnName(it) to row.getString(it) } }.toList()
    }
