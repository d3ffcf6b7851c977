/*
 * Holds the Compose span settings as delegated properties created by the two factories, plus an
 * in-memory sessionEnabled flag. The parser writes flags and limits here, and readers combine them
 * through enabled and isTracingAllowed. The limits are passed through the limit applier on every
 * read.
 */
package com.instabug.apm.compose.compose_spans.configuration

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class ComposeConfigurationImpl(
    private val apmConfig: ApmConfiguration,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
    readOncePreferencePropertyFactory: PreferencePropertyFactory,
) :
    ComposeConfiguration {

    private val featureEnabledProperty = preferencePropertyFactory.create(
        "key_compose_trace_feature_enabled",
        false
    )

    override var featureEnabled: Boolean by featureEnabledProperty

    /**
     * Unlike the other flags, this one comes from the read-once factory and defaults to true, so
     * it does not block enabled until a configuration turns it off.
     */
    private val composeCustomLayoutBEEnabledProperty = readOncePreferencePropertyFactory.create(
        "key_compose_layout_be_enabled",
        true
    )

    override var composeCustomLayoutBEEnabled: Boolean by composeCustomLayoutBEEnabledProperty

    private val uiHangsBeEnabledProperty = preferencePropertyFactory.create(
        "key_compose_ui_hangs_enabled",
        false
    )

    override var uiHangsBeEnabled: Boolean by uiHangsBeEnabledProperty

    private val screenLoadingSegmentationBeEnabledProperty = preferencePropertyFactory.create(
        "compose_screen_loading_segmentation_enabled",
        false
    )

    override var screenLoadingSegmentationBeEnabled: Boolean by screenLoadingSegmentationBeEnabledProperty

    /**
     * Plain field with no factory property behind it, so reset leaves it unchanged.
     */
    override var sessionEnabled: Boolean = true

    /**
     * Every condition must hold, and featureEnabled defaults to false, so this stays false until a
     * configuration enables the feature.
     */
    override val enabled: Boolean
        get() = apmConfig.isApmEnabled() && featureEnabled && sessionEnabled && composeCustomLayoutBEEnabled

    /**
     * The raw stored value, 200 by default, is constrained on each read, so the applied value can
     * differ from what updateRequestLimit stored.
     */
    override val appliedRequestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)

    override val appliedStoreLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)

    private val requestLimitProperty = preferencePropertyFactory.create(
        "key_compose_trace_request_limit",
        200
    )

    private var _requestLimit: Int by requestLimitProperty

    private val storeLimitProperty = preferencePropertyFactory.create(
        "key_compose_trace_store_limit",
        1000
    )

    private var _storeLimit: Int by storeLimitProperty

    /**
     * Narrower than enabled: screen loading segmentation must also be on, and that flag defaults
     * to false.
     */
    override val isTracingAllowed: Boolean
        get() = enabled && screenLoadingSegmentationBeEnabled

    /**
     * Clears all six factory-backed properties, but sessionEnabled keeps its current value.
     */
    override fun reset() {
        featureEnabledProperty.clear()
        composeCustomLayoutBEEnabledProperty.clear()
        requestLimitProperty.clear()
        storeLimitProperty.clear()
        uiHangsBeEnabledProperty.clear()
        screenLoadingSegmentationBeEnabledProperty.clear()
    }

    override fun updateRequestLimit(requestLimit: Int) {
        this._requestLimit = requestLimit
    }

    override fun updateStoreLimit(storeLimit: Int) {
        this._storeLimit = storeLimit
    }
}
