package com.instabug.apm.networkinterception.external_network_trace

/** A generated trace context: its random number, its time in seconds and the traceparent value. */
internal data class TraceIds(val pid: Long, val timestampSeconds: Long, val fullyGeneratedId: String)
