package com.instabug.bug.proactivereporting.configs

/** The proactive reporting's settings; both gaps are in seconds, [lastModalTime] in milliseconds. */
interface ProactiveReportingConfigProvider {
    var beAvailability: Boolean
    var shouldDropLogs: Boolean
    var modalsGap: Long
    var detectionGap: Long
    /**
     * Convert a gap before comparing it with this value: a 30 second gap is 30000 milliseconds.
     */
    var lastModalTime: Long

    fun isEnabled(): Boolean

    fun setDetectionGapCache(value: Long)

    fun setModalsGapCache(value: Long)

    fun setEnabledFlag(isEnabled: Boolean)
}
