/*
 * Declares the early-crash switches and the cache limit; each implementation decides where every
 * value comes from.
 */
package com.instabug.early_crash.configurations

/** The early-crash feature's switches. */
internal interface EarlyCrashConfigurations {
    fun isCrashConfigEnabled(): Boolean
    fun setEarlyCaptureEnabled(enabled: Boolean)
    fun getMaxCachedCrashes(): Int
    fun isEarlyCrashReportingEnabled(): Boolean
    fun isEarlyCaptureEnabled(): Boolean
}
