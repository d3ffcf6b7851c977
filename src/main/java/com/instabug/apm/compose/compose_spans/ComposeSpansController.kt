/*
 * Keeps one compose listener attached to the event dispatcher while the feature is enabled, and
 * detaches it and clears stored spans when it is not. register and applyState only queue work on
 * the executor. The queued tasks read the configuration when they run, so the latest stored state
 * wins. setComposableSpansEnabled checks APM availability before it stores a session value and
 * queues applyState.
 */
package com.instabug.apm.compose.compose_spans

import com.instabug.apm.compose.ComposeEventDispatcher
import com.instabug.apm.compose.ComposeEventListener
import com.instabug.apm.compose.compose_spans.configuration.ComposeConfiguration
import com.instabug.apm.compose.compose_spans.handler.ComposeSpansHandler
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.APMLogger
import com.instabug.library.factory.Factory
import java.util.concurrent.Executor

internal class ComposeSpansController(
    private val apmConfigurations: ApmConfiguration,
    private val executor: Executor,
    private val listenerFactory: Factory<ComposeEventListener>,
    private val configurations: ComposeConfiguration,
    private val handler: ComposeSpansHandler
) : ComposeSpansService {

    /**
     * Non-null exactly while a factory-made listener is added to the dispatcher; it is changed
     * only under synchronized(this).
     */
    private var listener: ComposeEventListener? = null

    override fun register() {
        executor.execute { runSync() }
    }

    private fun runSync() {
        registerListener()
    }

    /**
     * Called only on the enabled path, after the listener is attached; with segmentation off it
     * asks the handler to reset its spans.
     */
    private fun checkHandlerState() {
        if (!configurations.screenLoadingSegmentationBeEnabled) {
            handler.resetSpans()
        }
    }

    private fun registerListener() {
        synchronized(this) {
            // The null check makes repeated calls add nothing once a listener is attached.
            if (listener == null && configurations.enabled) {
                val created = listenerFactory.create()
                listener = created
                ComposeEventDispatcher.addListener(created)
            }
        }
    }

    /**
     * Public so the locator can queue it for a replaced controller; a second call finds null and
     * does nothing.
     */
    fun unregisterListener() {
        synchronized(this) {
            listener?.let {
                ComposeEventDispatcher.removeListener(it)
                listener = null
            }
        }
    }

    override fun applyState() {
        executor.execute { applyEnabledState() }
    }

    private fun applyEnabledState() {
        if (configurations.enabled) {
            registerListener()
            checkHandlerState()
        } else {
            unregisterListener()
            handler.clearSpans()
        }
    }

    private fun saveEnabledState(enabled: Boolean) {
        // The value is stored first so that applyState, running later on the executor, reads
        // the new value.
        configurations.sessionEnabled = enabled
        applyState()
    }

    override fun setComposableSpansEnabled(enabled: Boolean) {
        // Each failed check logs and returns before sessionEnabled is written, so the stored value
        // and the listener stay as they were.
        if (!apmConfigurations.isApmFeatureAvailable) {
            APMLogger.e("setComposableSpansEnabled wasn’t called as the performance monitoring product (APM) seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
            return
        }
        if (!apmConfigurations.isApmEnabled) {
            APMLogger.e("setComposableSpansEnabled wasn't called as the performance monitoring product (APM) seems to be disabled from your side. Please make sure to enable it first by following the instructions at this link: https://docs.instabug.com/reference/showing-and-manipulating-the-invocation#enable-or-disable-apm")
            return
        }
        if (!configurations.featureEnabled) {
            APMLogger.e("setComposableSpansEnabled wasn’t called as the feature seems to be disabled for your company on Instabug. Please contact Instabug’s support team from your dashboard for more information.")
            return
        }
        saveEnabledState(enabled)
    }
}
