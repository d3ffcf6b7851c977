/*
 * Holds one flow span's timing, type, label and attributes.
 */
package com.instabug.apm.appflow.model

class AppFlowSpan(
    val name: String,
    val timestamp: Long,
    private val startTime: Long,
    private val endTime: Long?,
    val type: Int,
    val completed: Boolean,
    val label: String?,
    val attributes: Map<*, *>
) {
    /**
     * Null if the end is missing or before the start; start 100 and end 150 give 50.
     */
    val duration: Long?
        get() = endTime?.takeIf { it >= startTime }?.minus(startTime)
}
