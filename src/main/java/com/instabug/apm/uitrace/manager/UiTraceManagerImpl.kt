/*
 * Turns the UI trace feature on or off by adding activity callbacks to a shared dispatcher and
 * removing them again. startTracking, pauseTracking and stopTracking queue their work on the
 * executor, while resumeTracking runs on the caller's thread. On the native platform, native
 * automatic callbacks are registered; on other platforms, a cross-platform handler is registered,
 * and it alone receives screen start and end events. Two nullable fields record what is
 * registered, so initialisation registers each at most once and teardown unregisters it and resets
 * it to null.
 */
package com.instabug.apm.uitrace.manager

import android.content.Context
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacksDispatcher
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler
import com.instabug.apm.uitrace.repo.UiTraceRepository
import com.instabug.apm.uitrace.util.createEndParams
import com.instabug.apm.util.device.ActivityDeviceStateProvider
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import java.util.concurrent.Executor

/**
 * UiTraceManagerImpl is responsible for managing the lifecycle of UI traces.
 *
 * @property compositeApmUiTraceActivityCallbacks Composite activity callbacks to be applied to UI traces.
 * @property nativeAutomaticUiTraceHandlerProvider Provider for the native UI traces handler.
 * @property cpAutomaticUiTraceHandlerProvider Provider for the cross-platform UI traces handler.
 * @property customUiTracesHandlerActivityCallbacksProvider Provider for the custom UI traces handler.
 * @property configurationProvider Provider for APM config.
 * @property executor Executor for processing UI traces.
 * @property repo UI traces repository.
 * @property internalTrackingDelegate Delegate for tracking the current activity.
 * @property deviceStateProvider Provider for device state.
 * @property settingsManager Settings manager.
 * @property logger Logger instance.
 * @property contextProvider Provider for the context.
 */
internal class UiTraceManagerImpl(
    private val compositeApmUiTraceActivityCallbacks: ActivityCallbacksDispatcher,
    private val nativeAutomaticUiTraceHandlerProvider: Provider<ActivityCallbacks>,
    private val cpAutomaticUiTraceHandlerProvider: Provider<CrossPlatformUiTraceHandler>,
    private val customUiTracesHandlerActivityCallbacksProvider: Provider<ActivityCallbacks?>,
    private val configurationProvider: ApmConfiguration,
    private val executor: Executor,
    private val repo: UiTraceRepository,
    private val internalTrackingDelegate: InstabugInternalTrackingDelegate,
    private val deviceStateProvider: ActivityDeviceStateProvider,
    private val settingsManager: SettingsManager,
    private val logger: InternalLogger,
    private val contextProvider: Provider<Context?>,
) : UiTraceManager {

    /**
     * Non-null only while the native callbacks are registered through initNativeCallbacks.
     */
    private var nativeActivityCallbacks: ActivityCallbacks? = null
    /**
     * While this is null, recordScreenStart and recordScreenEnd do nothing.
     */
    private var uiTraceHandler: CrossPlatformUiTraceHandler? = null

    private fun runInitialize() {
        resumeTracking()
    }

    private fun flushRepo() {
        // With repoFlushDisabled set, traces already in the repository are left running when the
        // feature is enabled.
        if (!configurationProvider.repoFlushDisabled) {
            repo.stopAllTraces()
        }
    }

    /**
     * True only when the platform is native and custom UI traces are enabled in config.
     */
    private fun isUiTraceEnabledOnPlatform(): Boolean =
        isNativePlatform() && configurationProvider.isCustomUiTracesEnabled

    /**
     * Both values come from one capture: native uses microTime and other platforms use
     * timeStampMicro.
     */
    private fun currentMicroTime(): Long {
        val capture = EventTimeMetricCapture()
        return if (isNativePlatform()) {
            capture.microTime
        } else {
            capture.timeStampMicro
        }
    }

    private fun isNativePlatform() =
        settingsManager.getEarlyCurrentPlatform(contextProvider.invoke()) == SettingsManager.PLATFORM_NATIVE

    /**
     * When enabled, ensures the platform's callbacks are registered and then stops all traces.
     * When disabled, unregisters both kinds of callbacks and clears all traces.
     */
    private fun applyFeatureState() {
        if (configurationProvider.isUiTraceEnabled) {
            initOnPlatform()
            flushRepo()
        } else {
            teardownHandler()
        }
    }

    /**
     * Returns the provided callbacks after registering or unregistering them, or null when the
     * provider has none.
     */
    private fun attachCustomCallbacks(): ActivityCallbacks? =
        customUiTracesHandlerActivityCallbacksProvider.invoke()
            ?.let { callbacks ->
                if (isUiTraceEnabledOnPlatform()) registerCallbacks(callbacks)
                else unregisterCallbacks(callbacks)
            }

    private fun initHandler() {
        if (uiTraceHandler == null) {
            val handler = cpAutomaticUiTraceHandlerProvider.invoke()
            registerCallbacks(handler)
            uiTraceHandler = handler
        }
    }

    private fun initNativeCallbacks() {
        if (nativeActivityCallbacks == null) {
            nativeActivityCallbacks = registerCallbacks(
                nativeAutomaticUiTraceHandlerProvider.invoke()
            )
        }
    }

    private fun initOnPlatform() {
        if (isNativePlatform()) initNativeCallbacks() else initHandler()
    }

    private fun teardownHandler() {
        // Both fields are reset here, so a later initOnPlatform registers fresh instances.
        detachCallbacks()
        detachHandler()
        repo.clearAllTraces()
    }

    private fun detachHandler() {
        uiTraceHandler?.let(::unregisterCallbacks)
        uiTraceHandler = null
    }

    private fun detachCallbacks() {
        nativeActivityCallbacks?.let(::unregisterCallbacks)
        nativeActivityCallbacks = null
    }

    override fun startTracking() {
        // Does the same work as resumeTracking, but on the executor.
        executor.execute {
            runInitialize()
        }
    }

    override fun pauseTracking() {
        // Captured on the caller's thread before queuing, so the end time reflects the call and
        // not when the executor runs the task.
        val microTime = currentMicroTime()
        executor.execute {
            endCurrentUiTrace(microTime)
        }
    }

    override fun stopTracking() {
        executor.execute {
            handleFeatureStateChanged()
        }
    }

    /**
     * Unlike the stopTracking path, this only registers and never flushes or clears the
     * repository. Any failure is logged rather than thrown.
     */
    override fun resumeTracking() {

        try {
            if (isUiTraceEnabledOnPlatform()) {
                customUiTracesHandlerActivityCallbacksProvider.invoke()
                    ?.let(::registerCallbacks)
            }
            if (configurationProvider.isUiTraceEnabled) {
                initOnPlatform()
            }
        } catch (th: Throwable) {
            logger.logError("Error while initializing Ui traces feature", th)
        }
    }

    private fun handleFeatureStateChanged() {
        try {
            // If applyFeatureState throws, the custom callbacks are left untouched for this
            // change.
            applyFeatureState()
            attachCustomCallbacks()
        } catch (th: Throwable) {
            logger.logError("Error while handling UiTrace feature state changed", th)
        }
    }

    override fun recordScreenStart(screenName: String?, viewId: Long, epochTimestampUs: Long) {
        uiTraceHandler?.onScreenChanged(screenName, epochTimestampUs, viewId)
    }

    override fun recordScreenEnd(screenName: String?, viewId: Long, epochTimestampUs: Long) {
        uiTraceHandler?.onScreenEnded(screenName, epochTimestampUs)
    }

    /**
     * Stops the session observer before removing the callbacks from the dispatcher, and returns
     * the same object so it can be used with let.
     */
    private fun unregisterCallbacks(callbacks: ActivityCallbacks): ActivityCallbacks {
        callbacks.unregisterSessionObserver()
        compositeApmUiTraceActivityCallbacks.removeCallback(callbacks)
        return callbacks
    }

    private fun endCurrentUiTrace(microTime: Long) {
        try {
            val activity = internalTrackingDelegate.currentActivity
            // With no current activity, no end parameters can be built, so all traces stay open.
            if (activity != null) {
                repo.endAllTraces(createEndParams(activity, deviceStateProvider, microTime))
            }
        } catch (th: Throwable) {
            logger.logError("An error occurred while ending all UiTraces", th)
        }
    }

    /**
     * Mirrors unregisterCallbacks; the returned object is what initNativeCallbacks stores.
     */
    private fun registerCallbacks(callbacks: ActivityCallbacks): ActivityCallbacks {
        callbacks.registerSessionObserver()
        compositeApmUiTraceActivityCallbacks.addCallback(callbacks)

        return callbacks
    }
}
