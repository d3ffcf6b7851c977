/*
 * Carries the values needed to end the UI trace of one activity.
 */
package com.instabug.apm.uitrace.model

internal data class UiTraceEndParams(
    val activityClassName: String,
    val moduleName: String?,
    val refreshRate: Int,
    val elapsedTimeMicro: Long
)
