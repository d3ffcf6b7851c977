/*
 * The switch is read on the caller's thread at each call, and only the network request is posted
 * as an IO task; a failed send is logged and the event is not kept for another try.
 */
package com.instabug.commons.diagnostics.reporter

import com.instabug.commons.diagnostics.DiagnosticEvent
import com.instabug.commons.diagnostics.configurations.DiagnosticsConfigProvider
import com.instabug.commons.logging.logError
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.library.util.threading.PoolProvider

/** Sends each diagnostic event to the backend's /diagnostics while the exit diagnostics are on. */
class DiagnosticsReporter internal constructor(private val configProvider: DiagnosticsConfigProvider) {
    fun report(event: DiagnosticEvent) {
        // Read anew for each event, so a changed switch applies from the next event on.
        if (!configProvider.isExitInfoEnabled()) return
        PoolProvider.postIOTask {
            NetworkManager().doRequestOnSameThread(1, Request(Request.POST, "/diagnostics", event.toJson()),
                object : Request.Callbacks<RequestResponse, Throwable> {
                    override fun onSucceeded(response: RequestResponse) {}
                    override fun onFailed(error: Throwable) = logError("Sending a diagnostic event failed", error)
                })
        }
    }
}
