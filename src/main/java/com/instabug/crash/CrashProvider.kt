package com.instabug.crash

/** The crash preferences: each spec is a stored setting's key and its default. */
internal object CrashProvider {
    /**
     * Each pair is a preference key and its default. The three availability switches default to
     * on, and immediate sync to off.
     */
    fun crashReportingAvailabilityPref() = "crash_reporting_available" to true
    fun crashMetadataCallbackPref() = "crash_metadata_callback_enabled" to true
    fun nonFatalReportingAvailabilityPref() = "non_fatal_reporting_available" to true
    fun metadataImmediateSyncPref() = "crash_metadata_immediate_sync_available" to false
}
