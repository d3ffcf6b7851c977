/*
 * Holds one request's W3C trace state; isCaptured tells which fields apply: captured results fill
 * only syncableCapturedTraceId.
 */
package com.instabug.apm.networkinterception.external_network_trace

internal data class W3CExternalNetworkTraceIdInfo(
    val isCaptured: Boolean,
    val pid: Long? = null,
    val timestampSeconds: Long? = null,
    val fullyGeneratedId: String? = null,
    val syncableGeneratedTraceId: String? = null,
    val syncableCapturedTraceId: String? = null,
    val headers: List<Pair<String, String>>? = null,
)
