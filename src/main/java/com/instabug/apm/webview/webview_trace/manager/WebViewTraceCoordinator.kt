/*
 * Gates web view tracing on configuration and tracks the listeners this class attaches to
 * WebViewTraceDispatcher. Every public method hands its work to executor, so registration, removal
 * and enablement run there rather than on the caller's thread. setEnabled changes the runtime flag
 * only after a chain of prerequisite checks passes. Whenever the effective flag is off,
 * clearListenersIfDisabled clears the sink and detaches every tracked listener. listeners mirrors
 * what was added to the dispatcher so that all of them can be detached together.
 */
package com.instabug.apm.webview.webview_trace.manager

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.Provider
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.webview.dispatch.WebViewTraceDispatcher
import com.instabug.apm.webview.dispatch.WebViewTraceListener
import com.instabug.apm.webview.webview_trace.configuration.WebViewTraceConfiguration
import com.instabug.apm.webview.webview_trace.handler.TraceSink
import com.instabug.apm.webview.webview_trace.handler.WebViewTraceHandler
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executor

/**
 * This class is responsible for managing listeners that are related to webTraces.
 * There are 2 main parts
 *  1. Enable/Disable mechanism
 *  2. Holding listeners
 */
internal class WebViewTraceCoordinator(
    private val configurations: WebViewTraceConfiguration,
    private val apmConfigurations: ApmConfiguration,
    private val sinkProvider: Provider<TraceSink?>,
    private val loggerProvider: Provider<InternalLogger>,
    private val executor: Executor,
) : WebViewTraceManager {

    /**
     * Backed by a WeakHashMap, so a listener that is no longer strongly referenced anywhere else
     * drops out of the set. synchronizedSet guards single calls made from several threads.
     */
    private val listeners: MutableSet<WebViewTraceListener> = Collections.synchronizedSet(
        Collections.newSetFromMap(WeakHashMap())
    )

    override fun refreshState() {
        // Rechecks the current configuration and detaches all listeners if it now reads disabled.
        executor.execute { clearListenersIfDisabled() }
    }

    /**
     * Registers a new [WebViewTraceHandler] when web view traces are enabled.
     *
     * Executed on [executor]
     */
    override fun registerListener(listener: WebViewTraceHandler) {
        executor.execute {
            // The flag is read when the task runs, not when registerListener is called. If tracing
            // is disabled at that point, the listener is neither attached to the dispatcher nor
            // tracked.
            if (configurations.enabled) {
                WebViewTraceDispatcher.addListener(listener)
                listeners.add(listener)
            }
        }
    }

    /**
     * Unregisters an existing [WebViewTraceHandler].
     *
     * Executed on [executor]
     */
    override fun unregisterListener(listener: WebViewTraceHandler) {
        executor.execute {
            // Runs regardless of the enabled flag, so a listener can always be detached.
            WebViewTraceDispatcher.removeListener(listener)
            listeners.remove(listener)
        }
    }

    /** Runs on [executor]. */
    override fun setEnabled(enabled: Boolean) {
        executor.execute {
            // The checks run in this order, and the first one that fails logs its warning and
            // leaves the runtime flag unchanged. setEnabledInternal is reached only when all six
            // checks pass.
            if (!apmConfigurations.isApmFeatureAvailable()) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn’t called as the feature " +
                            "seems to be disabled for your company on Acme. " +
                            "Please contact Acme’s support team from your dashboard " +
                            "for more information."
                )
            } else if (!apmConfigurations.isApmEnabled()) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn't called. Please make sure" +
                            " to enable APM first by following the instructions at " +
                            "this link: https://docs.acme.example/reference#enable-or-disable-apm"
                )
            } else if (!apmConfigurations.isUiTraceEnabled) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn't called. Please make sure " +
                            "to enable Auto UI Traces first by following the instructions " +
                            "at this link: https://docs.acme.example/reference/enable-or-disable-auto-ui-trace"
                )
            } else if (!apmConfigurations.isScreenLoadingFeatureAvailable()) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn’t called as the feature " +
                            "seems to be disabled for your Acme company account. " +
                            "Please contact support for more information."
                )
            } else if (!apmConfigurations.isScreenLoadingEnabled()) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn't called. Please make sure " +
                            "to enable Screen Loading first by following the instructions " +
                            "at this link: https://docs.acme.example/reference/enable-or-disable-screen-loading"
                )
            } else if (!configurations.featureEnabled) {
                loggerProvider().logWarning(
                    "setWebViewsEnabled wasn’t called as the feature " +
                            "seems to be disabled for your Acme company account. " +
                            "Please contact support for more information."
                )
            } else {
                // The value may be true or false; either one is applied once the prerequisites
                // hold.
                setEnabledInternal(enabled)
            }
        }
    }

    /**
     * Set the enablement configurations in addition to clearing listeners if needed.
     */
    private fun setEnabledInternal(enabled: Boolean) {
        // This must come before clearListenersIfDisabled, which reads configurations.enabled. With
        // false, listeners are detached in this same task.
        configurations.setRuntimeEnabled(enabled)
        clearListenersIfDisabled()
    }

    /**
     * Clear all WebViewTraceListeners if the feature is disabled
     * And it will clear the repository also
     */
    private fun clearListenersIfDisabled() {
        if (!configurations.enabled) {
            // The sink is cleared before the listeners are detached; a null sink skips only that
            // step.
            sinkProvider()?.clear()

            // Each listener is detached from the dispatcher before the set is cleared; otherwise
            // the dispatcher would keep listeners this class no longer tracks.
            listeners.forEach { WebViewTraceDispatcher.removeListener(it) }
            listeners.clear()
        }
    }
}
