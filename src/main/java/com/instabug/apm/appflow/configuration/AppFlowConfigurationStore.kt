/*
 * Persists app flow settings as preference-backed properties, each with its own key and a default
 * matching the parser's fallback. Reads of storeLimit and requestLimit pass the stored value
 * through a LimitConstraintApplier, and enabled also depends on APM's app flows switch. reset
 * clears every preference so that later reads return the defaults.
 */
package com.instabug.apm.appflow.configuration

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.configuration.PreferencePropertyFactory
import com.instabug.library.util.LimitConstraintApplier

internal class AppFlowConfigurationStore(
    private val apmConfigurationProvider: ApmConfiguration,
    private val limitApplier: LimitConstraintApplier,
    preferencePropertyFactory: PreferencePropertyFactory,
) : AppFlowConfigurations {

    /**
     * These are kept as fields, apart from the delegated properties, so that reset can call clear
     * on each of them.
     */
    private val featureEnabledPreference = preferencePropertyFactory.create("key_app_flows_feature_enabled", false)
    private val attributesEnabledPreference = preferencePropertyFactory.create("key_app_flow_attributes_enabled", true)
    private val requestLimitPreference = preferencePropertyFactory.create("key_app_flows_request_limit", 200)
    private val storeLimitPreference = preferencePropertyFactory.create("key_app_flows_store_limit", 1000)
    private val attributesStoreLimitPreference = preferencePropertyFactory.create("key_app_flow_attributes_store_limit", 5)
    private val idlingTimeThresholdMsPreference = preferencePropertyFactory.create("key_app_flows_idling_time_threshold_ms", 60000)

    override var featureEnabled by featureEnabledPreference
    override var attributesEnabled by attributesEnabledPreference
    /**
     * These are the raw backing values for the two limits. Writes store the number unchanged, and
     * only the public getters apply constraints.
     */
    private var _requestLimit by requestLimitPreference
    private var _storeLimit by storeLimitPreference
    override var attributesStoreLimit by attributesStoreLimitPreference
    override var idlingTimeThresholdMs by idlingTimeThresholdMsPreference

    /**
     * This is true only when both the APM-level app flows flag and the stored feature flag are
     * true. It is recomputed on each read.
     */
    override val enabled: Boolean
        get() = apmConfigurationProvider.isAppFlowsEnabled() &&
                featureEnabled

    override var storeLimit: Int
        get() = limitApplier.applyConstraints(_storeLimit)
        set(value) {
            _storeLimit = value
        }

    override var requestLimit: Int
        get() = limitApplier.applyConstraints(_requestLimit)
        set(value) {
            _requestLimit = value
        }

    // Removes the stored values so the defaults apply again
    override fun reset() {
        featureEnabledPreference.clear()
        attributesEnabledPreference.clear()
        requestLimitPreference.clear()
        storeLimitPreference.clear()
        attributesStoreLimitPreference.clear()
        idlingTimeThresholdMsPreference.clear()
    }
}
