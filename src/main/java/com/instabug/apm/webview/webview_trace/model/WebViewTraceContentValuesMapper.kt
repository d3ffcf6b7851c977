package com.instabug.apm.webview.webview_trace.model

import android.content.ContentValues
import com.instabug.library.map.Mapper

/** A web view trace with the id of its UI trace as a row of apm_web_view_trace. */
internal class WebViewTraceContentValuesMapper : Mapper<Pair<WebViewCacheModel, Long>, ContentValues> {
    override fun map(from: Pair<WebViewCacheModel, Long>): ContentValues = ContentValues().apply {
        // These column names must match WebViewTraceCursorParser's; renaming one side breaks
        // reading back.
        val (trace, uiTraceId) = from
        put("url", trace.url)
        put("start_timestamp_micro", trace.startTimeMicro)
        put("duration_micro", trace.durationMicro)
        put("vitals_json", trace.vitalsJsonObject)
        // SQLite keeps the boolean as 1 or 0; the parser reads 1 as true.
        put("is_full_screen", trace.isFullScreen)
        put("ui_trace_id", uiTraceId)
    }
}
