package com.instabug.apm.model

import java.util.concurrent.TimeUnit

/** The moment it is created: wall-clock time in µs and ms, and monotonic time in µs. */
class EventTimeMetricCapture {
    val timeStampMillis: Long = System.currentTimeMillis()
    val timeStampMicro: Long = TimeUnit.MILLISECONDS.toMicros(timeStampMillis)
    /**
     * Monotonic, so only differences between captures taken in one process mean anything.
     */
    val microTime: Long = TimeUnit.NANOSECONDS.toMicros(System.nanoTime())
    /**
     * A second clock read, taken just after the one behind microTime.
     */
    val nanoTime: Long = System.nanoTime()

    /** The ms from [other] to this moment. */
    fun getDurationMillisStartingFrom(other: EventTimeMetricCapture): Long = TimeUnit.NANOSECONDS.toMillis(nanoTime - other.nanoTime)
}
