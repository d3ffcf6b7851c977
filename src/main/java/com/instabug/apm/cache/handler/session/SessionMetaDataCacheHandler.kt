package com.instabug.apm.cache.handler.session

/** The counts that the APM areas keep for each APM session. */
interface SessionMetaDataCacheHandler {
    /** Keeps the number of app flows recorded in the session. */
    fun saveFlowCount(sessionId: String, count: Int)
    /**
     * Reads the app flow count saved for the session.
     */
    fun getFlowCount(sessionId: String): Int
    /**
     * Replaces the dropped flow count rather than adding to it.
     */
    fun setDroppedFlowCount(sessionId: String, count: Int)
    /**
     * Adds [count] to the session's fragment span total.
     */
    fun incrementFragmentSpansTotalCount(sessionId: String, count: Int)
    /**
     * Adds [count] to the session's dropped fragment spans.
     */
    fun incrementDroppedSpans(sessionId: String, count: Int)
    /** Zeroes the fragment span counts of every session. */
    fun resetFragmentSpansCounts()

    /** Zeroes the dropped UI traces count of every session. */
    fun resetDroppedUiTracesCount()

    /** Zeroes the web view trace counts of every session. */
    fun resetWebViewTracesCounts()
    /**
     * Adds [count] to the compose spans recorded in the session.
     */
    fun addToComposeSpansTotalCount(sessionId: String, count: Int)
    /**
     * Adds [count] to the session's dropped compose spans.
     */
    fun addToComposeSpansDroppedCount(sessionId: String, count: Int)
    fun getComposeSpansTotalCount(sessionId: String): Int
    fun getComposeSpansDroppedCount(sessionId: String): Int
    /** Zeroes the compose span counts of every session. */
    fun resetComposeSpansCounts()

    /** Whether the session has [count] rows of meta data. */
    fun hasSession(sessionId: String, count: Int): Boolean

    /** Adds [count] to the session's UI traces that the session's limit dropped. */
    fun addToDroppedUiTracesCount(sessionId: String, count: Int)
    /**
     * The UI traces that the session's limit dropped.
     */
    fun getDroppedUiTracesCount(sessionId: String): Int
    /** Adds [count] to the web view traces recorded in the session. */
    fun incrementWebViewTracesCount(sessionId: String, count: Int)
    /** Adds [count] to the session's web view traces that the session's limit dropped. */
    fun addDroppedWebViewTraces(sessionId: String, count: Int)
    /**
     * The web view traces recorded in the session.
     */
    fun getWebViewTracesTotalCount(sessionId: String): Int
    fun getWebViewTracesDroppedCount(sessionId: String): Int
}
