/*
 * Works out the W3C external trace data for a network request from an optionally captured trace
 * id. If the W3C feature is disabled it returns null. If an id was captured, it marks the result
 * as captured and keeps the id for syncing only when attaching captured ids is enabled. Otherwise
 * it asks the TraceIds provider for a generated id. create is the ParameterizedFactory entry point
 * and forwards to createTraceInfo.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.Provider
import com.instabug.library.factory.ParameterizedFactory

internal class ExternalTraceFactory(
    private val configProvider: ApmConfiguration,
    private val traceIdsProvider: Provider<TraceIds>,
) : ParameterizedFactory<W3CExternalNetworkTraceIdInfo?, String?> {

    fun createTraceInfo(capturedW3cExternalTraceId: String?): W3CExternalNetworkTraceIdInfo? {
        return when {
            configProvider.isW3CNetworkExternalTraceIdEnabled().not() -> null

            // A captured id leaves the pid, timestamp, generated id and headers null.
            capturedW3cExternalTraceId != null -> {
                val syncableCapturedTraceId =
                    if (configProvider.isAttachingCapturedW3CExternalTraceIdEnabled()) {
                        capturedW3cExternalTraceId
                    } else {
                        null
                    }

                W3CExternalNetworkTraceIdInfo(
                    isCaptured = true,
                    syncableCapturedTraceId = syncableCapturedTraceId,
                )
            }

            else -> {
                generateTraceInfo()
            }
        }
    }

    override fun create(capturedW3cExternalTraceId: String?): W3CExternalNetworkTraceIdInfo? {
        return createTraceInfo(capturedW3cExternalTraceId)
    }

    private fun generateTraceInfo(): W3CExternalNetworkTraceIdInfo {
        val traceIds = traceIdsProvider.invoke()

        val pid = traceIds.pid
        val timestampSeconds = traceIds.timestampSeconds
        val fullyGeneratedW3cExternalTraceId = traceIds.fullyGeneratedId

        val syncableGeneratedTraceId = if (configProvider.isAttachingGeneratedW3CExternalTraceIdEnabled()) {
            fullyGeneratedW3cExternalTraceId
        } else {
            null
        }

        // The traceparent header always carries the generated id, even when
        // syncableGeneratedTraceId is null because attaching generated ids is disabled.
        return W3CExternalNetworkTraceIdInfo(
            isCaptured = false,
            pid = pid,
            timestampSeconds = timestampSeconds,
            fullyGeneratedId = fullyGeneratedW3cExternalTraceId,
            syncableGeneratedTraceId = syncableGeneratedTraceId,
            headers = listOf("traceparent" to traceIds.fullyGeneratedId),
        )
    }

    companion object
}
