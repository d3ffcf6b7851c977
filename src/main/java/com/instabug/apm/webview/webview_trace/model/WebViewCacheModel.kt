/*
 * Holds an immutable snapshot of one finished webview trace: URL, start time and duration in
 * microseconds, full-screen flag and the vitals JSON string. Two instances are equal when all five
 * fields match, and hashCode is built from the same fields.
 */
package com.instabug.apm.webview.webview_trace.model

internal class WebViewCacheModel(
    val url: String,
    val startTimeMicro: Long,
    val durationMicro: Long,
    val isFullScreen: Boolean,
    val vitalsJsonObject: String?,
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebViewCacheModel) return false

        if (url != other.url) return false
        if (startTimeMicro != other.startTimeMicro) return false
        if (durationMicro != other.durationMicro) return false
        if (isFullScreen != other.isFullScreen) return false
        if (vitalsJsonObject != other.vitalsJsonObject) return false

        return true
    }

    override fun hashCode(): Int {
        // Each field is folded in with multiplier 31, so changing any single field usually changes
        // the hash.
        var result = url.hashCode()
        result = 31 * result + startTimeMicro.hashCode()
        result = 31 * result + durationMicro.hashCode()
        result = 31 * result + (if (isFullScreen) 1 else 0)
        // A null vitals string hashes to 0 through Kotlin's nullable hashCode, so snapshots
        // without vitals still hash consistently.
        result = 31 * result + vitalsJsonObject.hashCode()
        return result
    }

    override fun toString(): String {
        // The start time appears under the label startTimeStampMicro.
        return "WebViewCacheModel(url=$url, startTimeStampMicro=$startTimeMicro, durationMicro=$durationMicro, isFullScreen=$isFullScreen, vitalsJsonObject=$vitalsJsonObject)"
    }


}
