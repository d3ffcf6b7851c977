/*
 * Writable properties hold the switches that CrashConfigurationsListener sets from the features
 * response; the functions answer what the senders ask before reporting, such as whether crashes
 * are reported at all.
 */
package com.instabug.crash.configurations

import com.instabug.crash.models.CrashEventModel

/** The crash feature's switches, from the backend and the app. */
interface CrashConfigurations {
    fun isNonFatalsAndCrashEnabled(): Boolean
    fun isIgnoreNonFatalsActive(): Boolean
    fun setCrashHandlerEnabled(isCrashHandlerEnabled: Boolean)
    var isCrashReportingAvailable: Boolean
    fun isCrashReportingEnabled(): Boolean
    var isCrashMetaDataCallbackEnabled: Boolean
    var isNonFatalReportingAvailable: Boolean
    var isMetadataImmediateSyncAvailable: Boolean
    var ignoreNonFatalList: List<CrashEventModel>?
}
