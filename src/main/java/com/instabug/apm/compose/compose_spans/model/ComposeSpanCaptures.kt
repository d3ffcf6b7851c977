/*
 * Collects one composable's six phase captures in fixed slots and silently ignores indices outside
 * 0 to 5. The mapper accepts the record only once every slot is filled.
 */
package com.instabug.apm.compose.compose_spans.model

import com.instabug.apm.model.EventTimeMetricCapture

internal class ComposeSpanCaptures(
    val composableName: String,
    val shouldShowAsScreen: Boolean,
    val startTimestampMicros: Long
) {
    val captures: Array<EventTimeMetricCapture?> = arrayOfNulls(CAPTURES_SIZE)

    private companion object {
        const val CAPTURES_SIZE = 6
    }

    fun setCapture(index: Int, value: EventTimeMetricCapture) {
        if (index in captures.indices) {
            captures[index] = value
        }
    }

    fun isComplete(): Boolean = captures.all { it != null }
}
