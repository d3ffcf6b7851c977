/*
 * Adds the headers that the log wrapper returns to a URL connection, and passes the wrapper any
 * traceparent value already set on it. A null result adds nothing. Any throwable, such as one from
 * adding headers after connecting, is reported as non-fatal.
 */
package com.instabug.apm.networkinterception.utils

import com.instabug.apm.networkinterception.APMNetworkLogWrapper
import com.instabug.library.diagnostics.IBGDiagnostics
import java.net.URLConnection

internal fun injectTraceHeader(connection: URLConnection, networkLogWrapper: APMNetworkLogWrapper) {
    try {
        networkLogWrapper
            .getInjectableHeader(connection.getRequestProperty("traceparent"))
            ?.forEach { connection.addRequestProperty(it.first, it.second) }
    } catch (e: Throwable) {
        IBGDiagnostics.reportNonFatal(e,"UrlConnection Error occurred while injecting \"IBG-TRACE-ID\"")
    }
}
