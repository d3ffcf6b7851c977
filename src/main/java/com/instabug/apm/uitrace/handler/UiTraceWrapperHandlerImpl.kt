/*
 * Manages what a UiTrace wrapper holds alongside its cache model, and copies start and end data
 * into that model. populateCacheModel registers the wrapper's power-state event with the battery
 * and power-save listeners, starts its UI hang monitor and fills the start fields. updateUiTrace
 * writes the end metrics and then calls releaseUiTrace. releaseUiTrace unregisters the power-state
 * event, stops the hang monitor and clears its hangs, and unregisters the web view handler from
 * the manager. When a provider returns null, that step is skipped.
 */
package com.instabug.apm.uitrace.handler

import android.os.Build
import com.instabug.apm.di.Provider
import com.instabug.apm.handler.session.SessionHandler
import com.instabug.apm.uitrace.UiTrace
import com.instabug.apm.uitrace.model.UiTraceEndParams
import com.instabug.apm.uitrace.model.UiTraceInitParams
import com.instabug.apm.uitrace.uihangs.UiHangsMonitor
import com.instabug.apm.util.powermanagement.BatteryLevelListener
import com.instabug.apm.util.powermanagement.PowerSaveModeListener
import com.instabug.apm.util.powermanagement.PowerStateEvent
import com.instabug.apm.webview.webview_trace.manager.WebViewTraceManager
import com.instabug.library.BuildFieldsProvider

internal class UiTraceWrapperHandlerImpl(
    private val batteryLevelChangeBroadcastProvider: Provider<BatteryLevelListener?>,
    private val powerSaveModeBroadcastProvider: Provider<PowerSaveModeListener?>,
    private val webViewTraceManagerProvider: Provider<WebViewTraceManager?>,
    private val sessionHandler: SessionHandler,
) : UiTraceWrapperHandler {

    /**
     * Guards the power-save listener in both registration and unregistration, so the two stay
     * symmetric on older API levels.
     */
    private fun isApiLevelAtLeastLollipop() = BuildFieldsProvider.provideBuildVersion() >= Build.VERSION_CODES.LOLLIPOP

    private fun applyMetricsToCacheModel(uiTrace: UiTrace, params: UiTraceEndParams) {
        uiTrace.run {
            cacheModel.run {
                refreshRate = params.refreshRate
                // Works only if populateCacheModel set startTimeMicro first; for example, an end
                // of 5_000_000 and a start of 3_000_000 store 2_000_000.
                elapsedTimeMicro = params.elapsedTimeMicro - startTimeMicro
                // A null activityName compares as an empty string, so an empty end class name
                // leaves a null name unchanged.
                if ((activityName ?: "") != params.activityClassName) {
                    activityName = params.activityClassName
                }
                moduleName = params.moduleName
                // Read here because updateUiTrace later calls releaseUiTrace, which clears the
                // monitor's hangs.
                snapshot = uiHangsMonitor.snapshot
            }
        }
    }

    override fun populateCacheModel(wrapper: UiTrace, initModel: UiTraceInitParams) {
        registerPowerListener(wrapper.powerStateEvent)
        wrapper.uiHangsMonitor.startMonitoring()
        wrapper.cacheModel.run {
            name = initModel.name
            screenTitle = initModel.screenTitle
            // Stays null when there is no current session.
            sessionId = sessionHandler.currentSession?.id
            batteryLevel = initModel.batteryLevel
            powerSaveModeEnabled = initModel.isPowerSaveModeEnabled
            screenOrientation = initModel.screenOrientation
            timeStampMicros = initModel.timeStampMicros
            startTimeMicro = initModel.startTimeMicro
            isUserDefined = initModel.isUserDefined
        }
    }

    private fun unregisterPowerListener(powerStateListener: PowerStateEvent) {
        batteryLevelChangeBroadcastProvider.invoke()
            ?.unregister(powerStateListener)
        if (isApiLevelAtLeastLollipop()) {
            powerSaveModeBroadcastProvider.invoke()
                ?.unregister(powerStateListener)
        }
    }

    private fun registerPowerListener(powerStateEvent: PowerStateEvent) {
        batteryLevelChangeBroadcastProvider.invoke()
            ?.register(powerStateEvent)
        if (isApiLevelAtLeastLollipop()) {
            powerSaveModeBroadcastProvider.invoke()
                ?.register(powerStateEvent)
        }
    }

    private fun finishUiHangsDetection(monitor: UiHangsMonitor) {
        monitor.run {
            stopMonitoring()
            clearHangs()
        }
    }

    override fun updateUiTrace(wrapper: UiTrace, params: UiTraceEndParams) {
        applyMetricsToCacheModel(wrapper, params)
        // Cleared before releaseUiTrace unregisters the same handler from the web view manager.
        wrapper.webViewTraceHandler?.clearTrace()
        releaseUiTrace(wrapper)
    }

    override fun releaseUiTrace(wrapper: UiTrace) {
        unregisterPowerListener(wrapper.powerStateEvent)
        finishUiHangsDetection(wrapper.uiHangsMonitor)
        wrapper.webViewTraceHandler?.let { handler ->
            webViewTraceManagerProvider.invoke()
                ?.unregisterListener(handler)
        }
    }
}
