/*
 * Writes the debug lines for a screen's UI trace starting and ending, and builds a trace's end
 * values from the activity it ends on.
 */
package com.instabug.apm.uitrace.util

import android.app.Activity
import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.util.device.ActivityDeviceStateProvider

internal object UiTraceUtils {
    fun logTraceStarted(logger: InternalLogger, screenName: String) = logger.d("Started UI trace of $screenName")

    /**
     * The time comes from the cache model, so a trace of MainActivity lasting 1500 µs logs "Ended
     * UI trace of MainActivity after 1500 µs".
     */
    fun logTraceStopped(logger: InternalLogger, screenName: String, model: UiTraceCacheModel) =
        logger.d("Ended UI trace of $screenName after ${model.elapsedTimeMicro} µs")
}

/** The end values of a trace that ends on [activity] at [timeMicros]. */
internal fun createEndParams(activity: Activity, deviceStateProvider: ActivityDeviceStateProvider, timeMicros: Long) =
    UiTraceEndParams(activity.javaClass.name, activity.packageName, deviceStateProvider.getRefreshRate(activity), timeMicros)
