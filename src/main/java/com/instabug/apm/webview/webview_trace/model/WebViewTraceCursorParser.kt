/*
 * Turns a cursor over apm_web_view_trace rows into web view trace models, one per remaining row,
 * and gives an empty list for a null cursor.
 */
package com.instabug.apm.webview.webview_trace.model

import android.database.Cursor
import com.instabug.library.parse.Parser

/** The rows of apm_web_view_trace that [parse] is given, as web view traces. */
internal class WebViewTraceCursorParser : Parser<Cursor?, List<WebViewCacheModel>> {
    override fun parse(input: Cursor?): List<WebViewCacheModel> = input?.run {
        // Each moveToNext moves the cursor, and the sequence ends at the first false; toList
        // drains it, and the cursor is not closed here.
        generateSequence { if (moveToNext()) this else null }.map {
            // is_full_screen reads as true only when stored as 1; 0 or any other value gives
            // false.
            WebViewCacheModel(
                getString(getColumnIndexOrThrow("url")),
                getLong(getColumnIndexOrThrow("start_timestamp_micro")),
                getLong(getColumnIndexOrThrow("duration_micro")),
                getInt(getColumnIndexOrThrow("is_full_screen")) == 1,
                getString(getColumnIndexOrThrow("vitals_json")),
            )
        }.toList()
    }.orEmpty()
}
