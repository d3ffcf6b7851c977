/*
 * Carries the ids, timing, device state and screen details used to initialise a UI trace's cache
 * model.
 */
package com.instabug.apm.uitrace.model

internal data class UiTraceInitParams(
    val traceId: Long,
    val timeStampMicros: Long,
    val startTimeMicro: Long,
    val batteryLevel: Int,
    val isPowerSaveModeEnabled: Boolean?,
    val screenOrientation: String,
    val name: String,
    val screenTitle: String,
    val isUserDefined: Boolean
)
