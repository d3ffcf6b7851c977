package com.instabug.apm.configuration.cp

import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.networking.ApmNetworkInterceptorHelper
import com.instabug.apm.screenloading.di.ScreenLoadingDependencies

/**
 * Every query reads the current configuration at call time, so results follow config changes
 * without any cached state here.
 */
internal object FeatureAvailability {

    /**
     * Evaluates the specified [feature] and API [apiName] availability, then invokes [callback]
     * with the result on the APM background executor.
     *
     * APIs are grouped into two availability models:
     *
     * - Feature availability (no [apiName] required): [APMFeature.NETWORK_INTERCEPTION_ENABLED],
     *   [APMFeature.APM_NETWORK_PLUGIN_INSTALLED], [APMFeature.CP_NATIVE_INTERCEPTION_ENABLED].
     * - Sub-API availability: [APMFeature.SCREEN_LOADING] delegates to
     *   the screen loading configuration per [apiName].
     *
     * @param feature  The feature flag or API to query. Must be one of the
     *                 [APMFeature] constants.
     * @param apiName  The specific API identifier within the feature. Only used for
     *                 [APMFeature.SCREEN_LOADING]; supply an empty string otherwise.
     * @param callback Called with `true` when the [feature]/[apiName] is enabled,
     *                 `false` otherwise.
     */
    fun checkAvailability(
        @APMFeature feature: String,
        apiName: String,
        callback: FeatureAvailabilityCallback,
    ) {
        // Evaluation runs on the background executor, so the callback never fires on the caller's
        // thread and may arrive after this method returns.
        ApmDependencies.getBackgroundExecutor().execute {
            invokeCallback(callback, feature, apiName)
        }
    }

    /**
     * Synchronously evaluates the specified [feature] and API [apiName] availability.
     *
     * APIs are grouped into two availability models:
     *
     * - Feature availability (no [apiName] required): [APMFeature.NETWORK_INTERCEPTION_ENABLED],
     *   [APMFeature.APM_NETWORK_PLUGIN_INSTALLED], [APMFeature.CP_NATIVE_INTERCEPTION_ENABLED].
     * - Sub-API availability: [APMFeature.SCREEN_LOADING] delegates to
     *   the screen loading configuration per [apiName].
     *
     * @param feature The feature flag or API to query. Must be one of the
     *                [APMFeature] constants.
     * @param apiName The specific API identifier within the feature. Only used for
     *                [APMFeature.SCREEN_LOADING]; supply an empty string otherwise.
     * @return `true` if the [feature]/[apiName] is enabled, `false` otherwise.
     */
    fun isAvailable(
        @APMFeature feature: String,
        apiName: String,
    ): Boolean = evaluateFeature(feature, apiName)

    // region Internal

    private fun invokeCallback(
        callback: FeatureAvailabilityCallback,
        @APMFeature feature: String,
        apiName: String,
    ) {
        callback.invoke(evaluateFeature(feature, apiName))
    }

    private fun evaluateFeature(
        @APMFeature feature: String,
        apiName: String,
    ): Boolean = when (feature) {
        // An unknown feature string falls to the else branch and yields false rather than
        // throwing; apiName is only read for screen loading.
        APMFeature.NETWORK_INTERCEPTION_ENABLED -> ApmDependencies.getApmConfigurationProvider().isNetworkLogsEnabled
        APMFeature.APM_NETWORK_PLUGIN_INSTALLED -> ApmNetworkInterceptorHelper.isPluginFlagEnabled()
        APMFeature.CP_NATIVE_INTERCEPTION_ENABLED -> {
            // A missing cross-platform configuration counts as enabled, so native interception
            // stays on unless a loaded config turns it off.
            val cpConfig = ApmDependencies.getCPAPMConfiguration()
            (cpConfig == null) || cpConfig.isNativeInterceptionOverallyEnabled
        }

        // per API feature check
        APMFeature.SCREEN_LOADING -> ScreenLoadingDependencies.getAPMScreenLoadingConfiguration().isScreenLoadingApiEnabled(apiName)
        else -> false
    }

    // endregion Internal
}
