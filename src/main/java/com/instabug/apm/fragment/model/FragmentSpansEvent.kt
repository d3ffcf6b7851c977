package com.instabug.apm.fragment.model

/**
 * A single lifecycle event within a fragment's span.
 */
data class FragmentSpansEvent(
    val name: String,
    val startTime: Long,
    val duration: Long = 0L,
    val startTimeNano: Long = 0L
)
