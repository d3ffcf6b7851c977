package com.instabug.apm.uitrace.uihangs

/** Measures the gap between consecutive frames against a hang threshold. */
interface UiHangsCalculator {
    /** The gap in µs since the previous frame when it is past [freezeThresholdMicros], else null. */
    fun calculateUiHang(frameTimeNanos: Long, freezeThresholdMicros: Float): Long?
    fun reset()
}
