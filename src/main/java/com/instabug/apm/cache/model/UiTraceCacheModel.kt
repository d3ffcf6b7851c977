package com.instabug.apm.cache.model

/**
 * One UI trace as it is cached and sent. [id] is its trace id, which is also its row's id in
 * apm_ui_traces. Times are in µs; [timeStampMicros] is the wall-clock start, [startTimeMicro] the
 * start on the clock that its end is measured with, and [elapsedTimeMicro] its duration.
 */
class UiTraceCacheModel(val id: Long) {
    var name: String = ""
    var screenTitle: String = ""
    var sessionId: String? = null
    /**
     * -1 means unknown, which is also what a null database column reads back as.
     */
    var batteryLevel: Int = -1
    var powerSaveModeEnabled: Boolean? = null
    var screenOrientation: String = ""
    var timeStampMicros: Long = 0
    /**
     * Not stored in apm_ui_traces, so a trace read back from the cache has 0 here.
     */
    var startTimeMicro: Long = 0
    var elapsedTimeMicro: Long = 0
    var refreshRate: Int = 0
    var activityName: String? = null
    var moduleName: String? = null
    var isUserDefined: Boolean = false
    var snapshot: UiHangsCacheModel? = null
    var preCreatedTimeMicro: Long? = null
    var createdTimeMicro: Long? = null
    var endTime: Long? = null
    /**
     * A bit set that holds only whatever addFlag has combined in.
     */
    private var flags = 0

    /**
     * True only when every bit of [flag] is set. With flags 0b101, hasFlag(0b100) is true and
     * hasFlag(0b110) is false; a flag of 0 is always true.
     */
    fun hasFlag(flag: Int) = flags and flag == flag

    fun addFlag(flag: Int) {
        flags = flags or flag
    }
}

/** The UI hangs of a trace: the length in µs of each frame gap past the hang threshold. */
class UiHangsCacheModel(val hangs: List<Long>)

/**
 * A session's UI trace counts: [total] traces were recorded in it, [droppedByRequestLimit] of
 * them are left out of its request; likewise for its web view traces. The rest of those not sent
 * were dropped by the session's limit.
 */
class SessionUiTraceCounts(
    private val total: Int,
    private val droppedByRequestLimit: Int = 0,
    private val webViewTotal: Int = 0,
    private val webViewDroppedByRequestLimit: Int = 0,
) {
    fun totalCount() = total
    fun droppedByRequestLimitCount() = droppedByRequestLimit
    /**
     * For example, a total of 10, with 6 sent and 1 dropped by the request limit, gives 3. The
     * result never goes below 0.
     */
    fun droppedBySessionLimitCount(uiTraceCount: Int) = (total - uiTraceCount - droppedByRequestLimit).coerceAtLeast(0)
    fun webViewDroppedByRequestLimitCount() = webViewDroppedByRequestLimit
    fun webViewDroppedBySessionLimitCount(webViewTraces: List<*>?) =
        (webViewTotal - (webViewTraces?.size ?: 0) - webViewDroppedByRequestLimit).coerceAtLeast(0)
}
