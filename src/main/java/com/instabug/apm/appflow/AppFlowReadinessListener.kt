/*
 * Answers readiness changes by asking the handler which of the given session ids are ready,
 * notifying each matching entry and remembering whether any session was ever reported ready. The
 * work runs on the executor, but the caller blocks on get until it finishes, and any failure goes
 * to ExecutorErrorHandler.
 */
package com.instabug.apm.appflow

import com.instabug.apm.appflow.handler.AppFlowHandler
import com.instabug.apm.common.concurrent.ExecutorErrorHandler
import com.instabug.apm.v3_session_data_readiness.ReadinessEntry
import com.instabug.apm.v3_session_data_readiness.ReadinessListener
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

internal class AppFlowReadinessListener(
    private val executor: ExecutorService,
    private val handler: AppFlowHandler
) : ReadinessListener {

    private var hasReadySessions = false

    override fun onReadinessChanged(readiness: Map<String, ReadinessEntry>) {
        try {
            executor.submit(Callable {
                val ready = handler.filterReady(readiness.keys.toList())
                if (!ready.isNullOrEmpty()) {
                    hasReadySessions = true
                }
                ready?.forEach { sessionId -> readiness[sessionId]?.notifyReady() }
            }).get()
        } catch (t: Throwable) {
            ExecutorErrorHandler.reportError(t)
        }
    }

    override fun hasReadySessions(): Boolean = hasReadySessions
}
