package com.instabug.apm.model

/** The stages of an app launch whose timings are kept. */
enum class LaunchStage { APP_CREATION, ACTIVITY_CREATION, ACTIVITY_START }

/** One stage's timing: its start in wall-clock and monotonic µs, its end in monotonic µs. */
class StageTiming(
    val startTimeStampMicro: Long,
    val startTimeMicro: Long,
    val endTimeMicro: Long,
) {
    /**
     * Monotonic difference, e.g. a start of 1,000 and an end of 4,500 give 3,500 µs.
     */
    val durationMicro: Long get() = endTimeMicro - startTimeMicro
}
