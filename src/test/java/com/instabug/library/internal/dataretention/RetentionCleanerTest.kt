/*
 * Checks that RetentionCleaner deletes rows older than their TTL, while keeping rows whose key is
 * excluded and rows whose timestamp is 0. It creates a table in the SDK database, reads it through
 * an EntriesSource built from the table, key and timestamp column names, runs cleanAll, and then
 * reads the remaining keys through the same source.
 */
package com.instabug.library.internal.dataretention

import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RetentionCleanerTest {
    @Test
    fun `rows older than their ttl are deleted unless excluded or without a timestamp`() {
        startSdk()
        val db = DatabaseManager.getInstance().openDatabase()
        db.execSQL("CREATE TABLE retained (key TEXT, ts INTEGER)")
        // Two days back against a one-day TTL, so both "old" and "kept" are past it. Only "kept"
        // is saved, by the exclusion list.
        val old = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)
        listOf("old" to old, "kept" to old, "undated" to 0L, "new" to System.currentTimeMillis())
            .forEach { (key, ts) -> db.execSQL("INSERT INTO retained VALUES ('$key', $ts)") }

        val source = EntriesSource.EntriesFactory().createSource("retained", "key", "ts")
        RetentionCleaner(listOf(RetentionEntry(source, RetentionTtl(1, TimeUnit.DAYS), listOf("kept")))).cleanAll()

        // Each entry is a ColumnPair whose first column holds the key. The keys are sorted so the
        // check does not depend on row order.
        val left = source.entries.map { ((it as ColumnPair).first.value as String) }.sorted()
        assertEquals(listOf("kept", "new", "undated"), left)
    }
}
