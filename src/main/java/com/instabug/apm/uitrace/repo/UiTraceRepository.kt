package com.instabug.apm.uitrace.repo

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.UiTrace
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams

/** The UI traces that run now, by runtime trace id (the trace's key), and their caching. */
internal interface UiTraceRepository {
    /**
     * This may return null. getOrCreateTrace reuses a trace already kept under runtimeTraceId.
     */
    fun createTrace(runtimeTraceId: String, id: Long): UiTrace?
    fun getOrCreateTrace(runtimeTraceId: String, id: Long): UiTrace?
    fun stopAllTraces()
    fun initTrace(runtimeTraceId: String, initModel: UiTraceInitParams)
    fun attachSessionId(sessionId: String)
    /**
     * This may return null, so callers check before caching the ended trace's model.
     */
    fun endTrace(runtimeTraceId: String, params: UiTraceEndParams): UiTraceCacheModel?
    fun endAllTraces(params: UiTraceEndParams)
    fun clearAllTraces()

    /** Keeps the time in µs that the trace's activity was about to be created at, until its trace starts. */
    fun setPreCreatedMicros(runtimeTraceId: String, micros: Long)

    /** Keeps the time in µs that the trace's activity was created at, until its trace starts. */
    fun setCreatedMicros(runtimeTraceId: String, micros: Long)
}
