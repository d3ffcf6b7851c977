/*
 * Gates an app-flow API call: the base APM and app-flow checks run first, then the feature flag,
 * with a disabled-feature log under the API name when that flag is off.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logFeatureDisabled
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger

internal class AppFlowEnabledValidator(
    apiName: String,
    apmConfigurations: ApmConfiguration,
    appFlowConfigurations: AppFlowConfigurations,
    logger: InternalLogger,
) : BaseAppFlowValidator(
    apiName,
    apmConfigurations,
    appFlowConfigurations,
    logger,
) {
    override fun validate(item: Unit): Boolean {
        // Short-circuiting leaves the flag unread and unlogged once the base check fails.
        return super.validate(item) && isEnabled()
    }

    private fun isEnabled(): Boolean {
        return appFlowConfigurations.featureEnabled.also { isEnabled ->
            if (!isEnabled) {
                logger.logFeatureDisabled(apiName)
            }
        }
    }
}
