package com.instabug.apm.webview.webview_trace.flow

import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.model.event.TraceEvent

internal class DurationEventFlow(
    /** provides the max callback threshold */
    private val configurations: WebViewTraceConfiguration
) : EventFlow {

    private var lastEvent: TraceEvent? = null
    private var thresholdExceeded: Boolean = false

    /**
     * @param event [TraceEvent] new event
     * @return false if the time since the previous duration event exceeds the max callback threshold, true otherwise
     */
    override fun process(event: TraceEvent): Boolean {
        // Non-duration events neither reset the timer nor change thresholdExceeded.
        if (!event.isDurationEvent()) return true

        val last = lastEvent

        if (last != null) {
            // Duration is measured from the previous duration event; for example, events at 1000
            // ms and 3500 ms give 2500, which exceeds the default 2000.
            val duration = event.getTimeCapture().getDurationMillisStartingFrom(last.getTimeCapture())
            // The newest event becomes the reference point even when the threshold is exceeded.
            lastEvent = event
            thresholdExceeded = (duration > configurations.getMaxCallbackThresholdMs())
            return !thresholdExceeded
        } else {
            lastEvent = event
        }

        return true
    }

    /**
     * @return the last captured event if the event is valid(threshold exceeded), else null.
     */
    override fun capture(): TraceEvent? {
        val last = lastEvent

        // A copy is returned so callers cannot change the stored reference event.
        return if (last == null || !isValid()) null else last.copyWith(true)
    }

    /**
     * @return true if the event is valid(threshold exceeded), else false.
     */
    override fun isValid(): Boolean = thresholdExceeded
}
