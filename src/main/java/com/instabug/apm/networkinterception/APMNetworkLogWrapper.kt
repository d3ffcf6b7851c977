package com.instabug.apm.networkinterception

import com.instabug.apm.networkinterception.external_network_trace.W3CExternalNetworkTraceIdInfo
import com.instabug.library.factory.ParameterizedFactory

/** A network request that the app makes, given the W3C trace context that APM adds to it. */
internal class APMNetworkLogWrapper(
    private val traceInfoFactory: ParameterizedFactory<W3CExternalNetworkTraceIdInfo?, String?>,
) {
    /** The headers to add to the request, which carries [existingTraceparent] when the app set one. */
    fun getInjectableHeader(existingTraceparent: String?): List<Pair<String, String>>? =
        traceInfoFactory.create(existingTraceparent)?.headers
}
