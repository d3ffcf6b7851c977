/*
 * Times the host app's launches from the activity callbacks. It counts started activities so that
 * stages are timed only while no activity is started. Each launch goes from a possible activity
 * creation to the first activity start, and its stage timings go into the current repository. At
 * the first start, the launch gets a type: cold for the process's first launch, warm when an
 * activity was created during it, hot otherwise. If the configuration allows that type, a cache
 * entry is built and the state is reset for the next launch.
 */
package com.instabug.apm.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import com.instabug.apm.cache.model.AppLaunchCacheEntry
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.model.LaunchStage
import com.instabug.apm.model.StageTiming
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Times the host app's launches from its activity callbacks, registered by the APM start (which
 * runs in the app's onCreate, where app creation is timed from). The first activity start of the
 * process is a cold launch; a later one from the background is warm when its activity was created
 * anew and hot otherwise. Each launch that the configuration allows becomes a cache entry.
 */
internal class AppLaunchTracker(
    private val builder: AppLaunchCacheProvider,
    private val configuration: ApmConfiguration,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Taken when the tracker is built, so the app-creation stage of a cold launch is timed from
     * the APM start.
     */
    private val appCreationStart = EventTimeMetricCapture()
    private var repository = AppLaunchDataRepository()
    /**
     * Start of the stage under way; a stage ended without a start gets zero duration.
     */
    private var stageStart: EventTimeMetricCapture? = null
    /**
     * Rises in onActivityPostStarted and falls in onActivityStopped; zero means the app has no
     * started activity, which is when launch stages are timed.
     */
    private var startedActivities = 0
    /**
     * True until the first launch has been handled.
     */
    private var coldLaunchPending = true
    /**
     * Set when an activity is created while none is started, which makes the launch warm rather
     * than hot.
     */
    private var createdInLaunch = false
    /**
     * Built entries of the current tracker, read through ApmDependencies from other threads.
     */
    val launches = CopyOnWriteArrayList<AppLaunchCacheEntry>()

    private fun beginStage() {
        stageStart = EventTimeMetricCapture()
    }

    private fun endStage(stage: LaunchStage) {
        val end = EventTimeMetricCapture()
        val start = stageStart ?: end
        repository.appLaunchStages[stage] = StageTiming(start.timeStampMicro, start.microTime, end.microTime)
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Activities created while another is started belong to no launch.
        if (startedActivities > 0) return
        // Only the cold launch has an app-creation stage, running from tracker creation to this
        // callback.
        if (coldLaunchPending) endStageFrom(appCreationStart, LaunchStage.APP_CREATION)
        createdInLaunch = true
        beginStage()
    }

    private fun endStageFrom(start: EventTimeMetricCapture, stage: LaunchStage) {
        stageStart = start
        endStage(stage)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The pre and post callbacks exist from API 29 (Q); below it this callback stands in for
        // both, so a creation stage gets zero duration there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        onActivityPreCreated(activity, savedInstanceState)
        onActivityPostCreated(activity, savedInstanceState)
    }

    override fun onActivityPostCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Ends the stage begun in onActivityPreCreated.
        if (startedActivities == 0) endStage(LaunchStage.ACTIVITY_CREATION)
    }

    override fun onActivityPreStarted(activity: Activity) {
        if (startedActivities == 0) beginStage()
    }

    override fun onActivityStarted(activity: Activity) {
        // Below API 29 the pre and post start callbacks run back to back here, so the start stage
        // also has zero duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        onActivityPreStarted(activity)
        onActivityPostStarted(activity)
    }

    override fun onActivityPostStarted(activity: Activity) {
        // Counts every start, but only the first start with no other activity started ends a
        // launch.
        if (startedActivities++ > 0) return
        endStage(LaunchStage.ACTIVITY_START)
        // For example, the first start is cold. After all activities stop, reopening an activity
        // that is recreated gives warm. Reopening one that was only stopped gives hot.
        val type = when {
            coldLaunchPending -> COLD
            createdInLaunch -> WARM
            else -> HOT
        }
        // The builder may return null, and then nothing is added.
        if (isEnabled(type)) builder.createLaunchCache(activity.javaClass.name, type, repository)?.let(launches::add)
        coldLaunchPending = false
        createdInLaunch = false
        // A new repository so that the next launch starts with no stage timings.
        repository = AppLaunchDataRepository()
    }

    override fun onActivityStopped(activity: Activity) {
        // Never goes below zero, even for a stop whose start came before this tracker was
        // registered.
        if (startedActivities > 0) startedActivities--
    }

    /**
     * The general app-launch switch must be on, and then the switch for the launch's type.
     */
    private fun isEnabled(type: String) = configuration.isAppLaunchEnabled && when (type) {
        COLD -> configuration.isColdLaunchEnabled
        WARM -> configuration.isWarmLaunchEnabled
        else -> configuration.isHotLaunchEnabled
    }

    /**
     * These events play no part in launch timing.
     */
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        /**
         * The type names given to the builder and compared in isEnabled.
         */
        const val COLD = "cold"
        const val WARM = "warm"
        const val HOT = "hot"
    }
}
