package com.instabug.apm.appflow.model

/**
 * A stored app flow with its attributes. Its start is kept both as a wall-clock timestamp and in
 * monotonic µs; its end, once it has ended, in monotonic µs.
 */
class AppFlow(
    val id: Long,
    val name: String,
    val startTimeStampMicro: Long,
    val startTimeMicro: Long,
    val endTimeMicro: Long?,
    val isEnded: Boolean,
    val endReason: Int,
    val startedInBackground: Boolean,
    val coreSessionId: String?,
    val attributes: MutableMap<String, String> = linkedMapOf(),
) {
    /** Null while the flow has no end time. */
    val duration: Long? get() = endTimeMicro?.minus(startTimeMicro)
}

/**
 * A new flow row: its start as a wall-clock timestamp and in monotonic µs, and whether the flow
 * started in the background.
 */
data class AppFlowInsertionModel(
    val name: String,
    val startTimestamp: Long,
    val startTimeMicro: Long,
    val appLaunchId: String,
    val coreSessionId: String?,
    val sessionId: String?,
    val inBackground: Boolean,
)

/**
 * flowId is stored as "flow_id". AppFlowCursorParser groups attribute rows by the flow's "id".
 */
data class AppFlowAttributeModel(val flowId: Long, val key: String, val value: String)
