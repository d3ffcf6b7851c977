/*
 * Each function pairs a preference key with the value used while that key is not stored; the first
 * five hold proactive reporting settings, the rest bug report settings.
 */
package com.instabug.bug.preferences

/** The bug reporting's stored settings: each one's key and default. */
internal object BugPreferenceKeys {
    fun beAvailabilityKeyValue() = "ibg_proactive_reporting_available" to false
    fun shouldDropLogsKeyValue() = "ibg_proactive_reporting_drop_logs" to false
    fun modalsGapKeyValue() = "ibg_proactive_reporting_modals_gap" to 0L
    fun detectionGapKeyValue() = "ibg_proactive_reporting_detection_gap" to 0L
    fun lastModalTimeKeyValue() = "ibg_proactive_reporting_last_modal_time" to 0L

    fun reproAvailableKeyValue() = "ibg_bug_repro_available" to true
    fun screenshotAvailableKeyValue() = "ibg_bug_screenshot_available" to true
    fun shakeCountKeyValue() = "ibg_bug_shake_count" to 0
    fun maxStepsKeyValue() = "ibg_bug_max_steps" to 100
    fun sessionLimitKeyValue() = "ibg_bug_session_limit" to 100
    fun sessionTimestampKeyValue() = "ibg_bug_session_timestamp" to 0L
    /**
     * The user identifier's default is null, so a reader gets null until one is stored.
     */
    fun userIdentifierKeyValue() = "ibg_bug_user_identifier" to null as String?
}
