package com.instabug.apm.uitrace

import com.instabug.apm.cache.model.UiTraceCacheModel
import com.instabug.apm.uitrace.uihangs.UiHangsMonitor
import com.instabug.apm.util.powermanagement.PowerStateEvent
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler

/** One running UI trace: its cached values, its hang monitor and the handler of its web views, if any. */
class UiTrace(
    val cacheModel: UiTraceCacheModel,
    val uiHangsMonitor: UiHangsMonitor,
    val webViewTraceHandler: WebViewTraceHandler?,
) {
    /** Keeps the trace's battery level and power save mode as they change while it runs. */
    val powerStateEvent = object : PowerStateEvent {
        // Each change overwrites the last, so the cache model holds the latest level, not the one
        // the trace started with.
        override fun onBatteryLevelChanged(level: Int) {
            cacheModel.batteryLevel = level
        }

        // The same holds for power save mode: the last change wins.
        override fun onPowerSaveModeChanged(isEnabled: Boolean) {
            cacheModel.powerSaveModeEnabled = isEnabled
        }
    }
}
