package com.instabug.bug

import com.instabug.bug.model.Bug

/** The bug reporting's state that its parts share. */
object BugFacade {
    /**
     * One state for the whole process, so every caller sees the same currentBug.
     */
    private val reportingState = ReportingState()

    @JvmStatic
    fun getReportingState(): ReportingState = reportingState
}

/** The report that the user is writing, if any. */
class ReportingState {
    @Volatile
    var currentBug: Bug? = null
}
