/*
 * Collects a webview trace while it is in progress, keyed by the owning UI trace id. The URL, last
 * event capture, full-screen flag and vitals are vars that fill in over time, while the first
 * event capture is fixed at construction. isComplete reports when every required part is present,
 * and equality covers every field.
 */
package com.instabug.apm.webview.webview_trace.model

import com.instabug.apm.model.EventTimeMetricCapture

internal class WebViewTraceModel(
    val uiTraceId: Long,
    var url: String? = null,
    val firstEventTimeCapture: EventTimeMetricCapture? = null,
    var lastEventTimeCapture: EventTimeMetricCapture? = null,
    var fullScreen: Boolean? = null,
    var vitals: MutableMap<String, Double>? = null,
) {

    /**
     * Only checks that the flag was set; false counts as set.
     */
    fun hasFullScreen(): Boolean = fullScreen != null

    /**
     * Vitals are optional, so a trace with null vitals can still be complete.
     */
    fun isComplete(): Boolean = url != null
            && firstEventTimeCapture != null
            && lastEventTimeCapture != null
            && fullScreen != null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WebViewTraceModel) return false

        // Equality includes the mutable fields. Changing one of them on an instance stored in a
        // hash-based collection changes its hash and makes it hard to find.
        if (uiTraceId != other.uiTraceId) return false
        if (url != other.url) return false
        if (firstEventTimeCapture != other.firstEventTimeCapture) return false
        if (lastEventTimeCapture != other.lastEventTimeCapture) return false
        if (fullScreen != other.fullScreen) return false
        if (vitals != other.vitals) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uiTraceId.hashCode()
        result = 31 * result + url.hashCode()
        result = 31 * result + firstEventTimeCapture.hashCode()
        result = 31 * result + lastEventTimeCapture.hashCode()
        result = 31 * result + fullScreen.hashCode()
        // A null url, capture, flag or map hashes to 0. A non-null map hashes by its contents, so
        // two equal vitals maps give the same hash.
        result = 31 * result + vitals.hashCode()
        return result
    }

    override fun toString(): String {
        return "WebViewTraceModel(uiTraceId=$uiTraceId, url=$url, firstEventTimeCapture=$firstEventTimeCapture, lastEventTimeCapture=$lastEventTimeCapture, isFullScreen=$fullScreen, vitals=$vitals)"
    }

}
