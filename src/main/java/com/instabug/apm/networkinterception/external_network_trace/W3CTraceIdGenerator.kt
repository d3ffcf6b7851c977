/*
 * Builds a W3C traceparent value from a timestamp and a random number, each taken from its own
 * provider. Both values are reduced to eight hex characters and interleaved into a 32-character
 * trace id. That id is joined with a parent id built from the random part. The result is returned
 * as TraceIds together with the raw inputs.
 */
package com.instabug.apm.networkinterception.external_network_trace

import com.instabug.apm.di.Provider
import kotlin.math.abs

internal class W3CTraceIdGenerator(
    private val timestampProvider: Provider<Long>,
    private val randomIntProvider: Provider<Long>,
) : Provider<TraceIds> {

    override fun invoke(): TraceIds {
        val timestamp = timestampProvider.invoke()
        val randomNumber = randomIntProvider.invoke()

        // Unsigned, so a negative number gives hex digits too (the padding keeps the last eight).
        val randomHex = java.lang.Long.toHexString(randomNumber)
        val formattedPid = padToEightChars(randomHex)

        // For example, timestamp 1700000000 gives 6553f100, which is already eight characters.
        val timestampHex = timestamp.toString(16)
        val formattedTimestamp = padToEightChars(timestampHex)

        // With timestamp hex T and random hex P this gives TPTP (32 hex characters), and the
        // traceparent becomes 00-TPTP-<parent>-01.
        val traceId = TRACE_ID_PATTERN
            .replace(TIMESTAMP_PLACEHOLDER, formattedTimestamp)
            .replace(PID_PLACEHOLDER, formattedPid)

        val parent = PARENT_ID_PATTERN
            .replace(PID_PLACEHOLDER, formattedPid)

        val traceparent = TRACEPARENT_FORMAT
            .replace(TRACE_ID_PLACEHOLDER, traceId)
            .replace(PARENT_ID_PLACEHOLDER, parent)

        // pid keeps the raw random number, not its eight-character hex form.
        return TraceIds(
            pid = randomNumber,
            timestampSeconds = timestamp,
            fullyGeneratedId = traceparent
        )
    }

    /**
     * Left-pads with zeros or keeps the last eight characters. For example, abc becomes 00000abc,
     * and the 16-digit hex of a negative number keeps its low eight digits.
     */
    private fun padToEightChars(hexString: String): String {
        val diff = 8 - hexString.length
        return when {
            diff > 0 -> "0".repeat(diff) + hexString
            diff < 0 -> hexString.substring(abs(diff))
            else -> hexString
        }
    }

    companion object {
        private const val TIMESTAMP_PLACEHOLDER = "{timestamp}"
        private const val PID_PLACEHOLDER = "{pid}"

        private const val TRACEPARENT_FORMAT = "00-{trace-id}-{parent-id}-01"
        private const val TRACE_ID_PLACEHOLDER = "{trace-id}"
        private const val PARENT_ID_PLACEHOLDER = "{parent-id}"

        private val PARENT_ID_PATTERN ="4942472d{pid}"
        private val TRACE_ID_PATTERN = "{timestamp}{pid}{timestamp}{pid}"
    }
}
