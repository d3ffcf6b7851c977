package com.instabug.apm

import android.app.Activity
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.appflow.model.AppFlowAttribute
import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.model.ApmEvent
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.screenloading.di.ScreenLoadingDependencies

/**
 * The app's APM calls, once the SDK is started: each hands on to the use case, manager, controller
 * or setting that does the work, behind their checks.
 */
object APM {
    /** Starts the flow [name]; a flow of that name still running is abandoned. */
    @JvmStatic
    fun startFlow(name: String?) {
        // When the app flow handler or settings can't be built, the use case is null and the call
        // does nothing.
        AppFlowServiceLocator.getStartFlowUseCase()?.invoke(ApmEvent(name))
    }

    /** Ends the running flow [name]. */
    @JvmStatic
    fun endFlow(name: String?) {
        AppFlowServiceLocator.getEndFlowUseCase()?.invoke(ApmEvent(name))
    }

    /** Sets the attribute [key] of the running flow [name] to [value]; a null [value] removes it. */
    @JvmStatic
    fun setFlowAttribute(name: String?, key: String?, value: String?) {
        // The name, key and value travel together in one AppFlowAttribute inside the event.
        AppFlowServiceLocator.getFlowAttributeUseCase()?.invoke(ApmEvent(AppFlowAttribute(name, key, value)))
    }

    /** Ends the loading of the screen of [activityClass], which shows now. */
    @JvmStatic
    fun endScreenLoading(activityClass: Class<out Activity>) {
        // With no screen loading manager, nothing is captured.
        ScreenLoadingDependencies.getScreenLoadingManager()?.captureEventTime(activityClass, EventTimeMetricCapture())
    }

    /**
     * These three setters go straight to the APM configuration provider, without the null checks
     * that the flow calls have.
     */
    @JvmStatic
    fun setEnabled(enabled: Boolean) = ApmDependencies.getApmConfigurationProvider().setApmEnabled(enabled)

    @JvmStatic
    fun setScreenLoadingEnabled(enabled: Boolean) = ApmDependencies.getApmConfigurationProvider().setScreenLoadingEnabled(enabled)

    @JvmStatic
    fun setAutoUITraceEnabled(enabled: Boolean) = ApmDependencies.getApmConfigurationProvider().setUiTraceEnabled(enabled)

    @JvmStatic
    fun setComposableSpansEnabled(enabled: Boolean) {
        // With no controller, the setting is dropped.
        ComposeSpansLocator.getController()?.setComposableSpansEnabled(enabled)
    }
}
