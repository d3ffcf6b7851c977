package com.instabug.apm.uitrace.handler

import com.instabug.apm.uitrace.UiTrace
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

/** Starts a UI trace's tracking with its start values, ends it with its end values, or releases it. */
internal interface UiTraceWrapperHandler {
    /**
     * Start values go in first. updateUiTrace then writes the end values into the same wrapper.
     */
    fun populateCacheModel(wrapper: UiTrace, initModel: UiTraceInitParams)
    fun updateUiTrace(wrapper: UiTrace, params: UiTraceEndParams)
    fun releaseUiTrace(wrapper: UiTrace)
}
