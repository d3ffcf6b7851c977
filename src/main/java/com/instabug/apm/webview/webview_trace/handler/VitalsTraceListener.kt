/*
 * Turns vitals callbacks into NamedValueEvents and records each one on executor against the fixed
 * traceId, so the callbacks return without waiting on the repository.
 */
package com.instabug.apm.webview.webview_trace.handler

import com.instabug.apm.webview.vital.VitalListener
import com.instabug.apm.webview.webview_trace.model.event.NamedValueEvent
import java.util.concurrent.Executor

internal class VitalsTraceListener(
    private val traceId: Long,
    private val repository: WebViewTraceRepository,
    private val executor: Executor,
) : VitalListener {

    private fun submitAttribute(event: NamedValueEvent) =
        executor.execute { repository.recordEvent(traceId, event) }

    override fun onCls(cls: Double) {
        submitAttribute(NamedValueEvent("cls", cls))
    }

    override fun onFid(fid: Double) {
        // The value is scaled by 1,000 before it is recorded: a fid of 2.5 is stored as 2500 under
        // "fid_mus". lcp is scaled the same way, while cls is passed unchanged.
        submitAttribute(NamedValueEvent("fid_mus", fid * 1_000))
    }

    override fun onLCP(lcp: Double) {
        submitAttribute(NamedValueEvent("lcp_mus", lcp * 1_000))
    }
}
