/*
 * Common gate for app-flow APIs: it rejects the call when APM is off, or when app flows are off in
 * either the APM or the app-flow configuration, logging under the given API name.
 */
package com.instabug.apm.appflow.validate

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.log.logApiNotCalled
import com.instabug.apm.appflow.log.logFeatureDisabled
import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal open class BaseAppFlowValidator(
    protected val apiName: String,
    private val apmConfigurations: ApmConfiguration,
    protected val appFlowConfigurations: AppFlowConfigurations,
    protected val logger: InternalLogger,
) : Validator<Unit> {

    override fun validate(item: Unit): Boolean {
        // The APM check comes first, so a fully disabled APM logs the not-called message rather
        // than the feature-disabled one.
        return if (!apmConfigurations.isApmEnabled) {
            logger.logApiNotCalled(apiName)
            false
        } else if (!apmConfigurations.isAppFlowsEnabled || !appFlowConfigurations.enabled) {
            logger.logFeatureDisabled(apiName)
            false
        } else {
            true
        }
    }
}
