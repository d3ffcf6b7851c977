package com.instabug.apm

import com.instabug.eventually
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.startSdk
import com.instabug.stubs.BackendStub

/** The features response with APM and the given parts of it on. */
fun apmFeatures(vararg parts: String) = """{"apm":{"enabled":true${parts.joinToString("") { ",$it" }}}}"""

/** Starts the SDK with [features] as the backend's features response and waits until it is applied. */
fun startApm(backend: BackendStub, features: String) {
    backend.respond("/features", 200, features)
    var updated = false
    val subscription = IBGCoreEventPublisher.subscribe { if (it is IBGSdkCoreEvent.Features.Updated) updated = true }
    startSdk(backend)
    eventually { updated }
    subscription.dispose()
}

/** The rows of [table] that [selection] picks, in [orderBy] order, each as its values by column. */
fun rows(table: String, selection: String? = null, args: Array<String>? = null, orderBy: String = "id"): List<Map<String, String?>> =
    DatabaseManager.getInstance().openDatabase().query(table, null, selection, args, null, null, orderBy).use { cursor ->
        generateSequence { if (cursor.moveToNext()) cursor else null }
            .map { row -> row.columnNames.indices.associate { row.getColumnName(it) to row.getString(it) } }.toList()
    }
