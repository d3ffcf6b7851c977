package com.instabug.commons.di

import com.instabug.crash.OnCrashSentCallback
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** The parts that the crash-family features share; each is had through its getter. */
internal object CommonsLocator {
    /** The app's hook for sent crash reports. */
    @Volatile
    var userCrashMetadataCallback: OnCrashSentCallback? = null

    private val coreSchedulerLazy = lazy { Executors.newSingleThreadScheduledExecutor() }

    /** One thread for the features' own work, in the order it is handed in. */
    @JvmStatic
    fun getCoreScheduler(): ScheduledExecutorService = coreSchedulerLazy.value
}
