/*
 * Maps a cached span row, paired with its session id, onto database ContentValues. The screen flag
 * is stored as the integer 1 or 0.
 */
package com.instabug.apm.compose.compose_spans.model.transform

import android.content.ContentValues
import com.instabug.apm.compose.compose_spans.model.ComposeSpansCacheModel
import com.instabug.library.map.Mapper

internal class ComposeSpansContentValuesMapper :
    Mapper<Pair<ComposeSpansCacheModel, String>, ContentValues> {
    override fun map(from: Pair<ComposeSpansCacheModel, String>): ContentValues {
        return ContentValues().apply {
            val model = from.first
            val sessionId = from.second
            put("composable_name", model.name)
            put("spans", model.spansJsonString)
            put("session_id", sessionId)
            put(
                "show_as_screen",
                if (from.first.shouldShowAsScreen) 1 else 0
            )
            // Both timing columns hold 0 for non-screen rows, as set by ComposeSpanCacheMapper.
            put("start_timestamp_micros", from.first.startTimestampMicros)
            put("duration_micros", from.first.durationMicros)
        }
    }
}
