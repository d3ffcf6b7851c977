/*
 * Persists web view trace settings through preference-backed delegated properties, each created
 * with a key and a default value. Setters write straight through the delegates, and the request
 * and store limits are passed through the limit applier each time they are read. getEnabled
 * combines the APM flags from apmConfig, the persisted feature flag and an in-memory runtime flag.
 * reset clears the six persisted preferences but leaves the runtime flag as it is.
 */
package com.instabug.apm.webview.webview_trace.configuration

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class PreferencesWebViewTraceConfiguration(
    private val apmConfig: ApmConfiguration,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
) : WebViewTraceConfiguration {

    /**
     * Each preference object is kept beside its delegate so that reset can clear it, while the
     * delegate serves plain reads and writes.
     */
    private val featureEnabledPreference = preferencePropertyFactory.create(
        "key_web_view_trace_feature_enabled",
        false
    )
    private var _featureEnabled by featureEnabledPreference

    private val requestLimitPreference = preferencePropertyFactory.create(
        "key_web_view_trace_request_limit",
        200
    )
    private var _requestLimit by requestLimitPreference

    private val storeLimitPreference = preferencePropertyFactory.create(
        "key_web_view_trace_store_limit",
        1000
    )
    private var _storeLimit by storeLimitPreference

    private val maxCallbackThresholdPreference = preferencePropertyFactory.create(
        "key_web_view_trace_max_callback_threshold",
        2000
    )
    private var _maxCallbackThresholdMs by maxCallbackThresholdPreference

    private val partialViewEnabledPreference = preferencePropertyFactory.create(
        "key_web_view_trace_partial_feature_enabled",
        false
    )
    private var _partialViewEnabled by partialViewEnabledPreference

    private val partialViewPercentagePreference = preferencePropertyFactory.create(
        "key_web_view_trace_partial_view_percentage",
        0.75f
    )
    private var _partialViewPercentage by partialViewPercentagePreference

    /**
     * Held only in memory: it is not persisted and reset does not touch it, so each new instance
     * starts with it true.
     */
    private var runtimeEnabled = true

    private fun writeRequestLimit(value: Int) {
        _requestLimit = value
    }

    private fun writeStoreLimit(value: Int) {
        _storeLimit = value
    }

    private fun readRequestLimit(): Int = _requestLimit

    private fun readStoreLimit(): Int = _storeLimit

    override fun setFeatureEnabled(enabled: Boolean) {
        _featureEnabled = enabled
    }

    override fun getFeatureEnabled(): Boolean = _featureEnabled

    /**
     * Reads the stored request limit, 200 until one is written, and returns it as adjusted by
     * limitApplier; the raw stored value is never exposed.
     */
    override fun getConstrainedRequestLimit(): Int =
        limitApplier.applyConstraints(readRequestLimit())

    override fun getConstrainedStoreLimit(): Int =
        limitApplier.applyConstraints(readStoreLimit())

    /**
     * All four conditions must hold and they short-circuit left to right; for example, a stored
     * feature flag of true with the runtime flag set false yields false.
     */
    override fun getEnabled(): Boolean =
        apmConfig.isApmEnabled() && apmConfig.isWebViewTracesEnabled()
                && getFeatureEnabled()
                && isRuntimeEnabled()

    /**
     * Only the persisted preferences are cleared here; runtimeEnabled keeps its current value.
     */
    override fun reset() {
        featureEnabledPreference.clear()
        requestLimitPreference.clear()
        storeLimitPreference.clear()
        maxCallbackThresholdPreference.clear()
        partialViewEnabledPreference.clear()
        partialViewPercentagePreference.clear()
    }

    fun isRuntimeEnabled(): Boolean = runtimeEnabled

    override fun setRuntimeEnabled(enabled: Boolean) {
        this.runtimeEnabled = enabled
    }

    override fun setMaxCallbackThresholdMs(maxCallbackThresholdMs: Int) {
        _maxCallbackThresholdMs = maxCallbackThresholdMs
    }

    override fun getMaxCallbackThresholdMs(): Int = _maxCallbackThresholdMs

    override fun getPartialViewEnabled(): Boolean = _partialViewEnabled

    override fun setPartialViewEnabled(partialViewEnabled: Boolean) {
        _partialViewEnabled = partialViewEnabled
    }

    override fun getPartialViewPercentage(): Float = _partialViewPercentage

    override fun setPartialViewPercentage(partialViewPercentage: Float) {
        _partialViewPercentage = partialViewPercentage
    }

    override fun setRequestLimit(reqLimit: Int) {
        writeRequestLimit(reqLimit)
    }

    override fun setStoreLimit(storeLimit: Int) {
        writeStoreLimit(storeLimit)
    }
}
