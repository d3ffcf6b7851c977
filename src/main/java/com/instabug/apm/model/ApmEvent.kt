package com.instabug.apm.model

/** A call of an APM API: its argument [value] and when it was made. */
class ApmEvent(val value: Any?, val timeCapture: EventTimeMetricCapture = EventTimeMetricCapture())

/**
 * Drops APM API calls made with a null argument.
 */
object EventNormalizer {
    /** The event, or null when it carries no value to act on. */
    fun normalize(event: ApmEvent): ApmEvent? = event.takeIf { it.value != null }
}
