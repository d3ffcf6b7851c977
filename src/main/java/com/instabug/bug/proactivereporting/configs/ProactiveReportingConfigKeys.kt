package com.instabug.bug.proactivereporting.configs

/** The keys of the features response's "proactive_reporting" object, with their defaults. */
internal object ProactiveReportingConfigKeys {
    const val CONFIG_KEY = "proactive_reporting"

    /**
     * Names and defaults match BugPreferenceKeys' functions, which store under keys of their own.
     */
    fun beAvailabilityKeyValue() = "enabled" to false
    fun shouldDropLogsKeyValue() = "drop_logs" to false
    fun modalsGapKeyValue() = "modals_gap" to 0L
    fun detectionGapKeyValue() = "detection_gap" to 0L
}
