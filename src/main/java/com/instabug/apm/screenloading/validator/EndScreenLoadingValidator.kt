/*
 * Gates an end-screen-loading call on the APM configuration. `validate` checks six flags in a
 * fixed order. At the first flag that is off, it logs an error through the logger and returns
 * false. When all six pass, it returns true. The Unit item carries no data, so the result depends
 * only on the configuration's state at the moment of the call.
 */
package com.instabug.apm.screenloading.validator

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.logger.internal.InternalLogger
import com.instabug.apm.sanitization.Validator

internal class EndScreenLoadingValidator(
    private val apmConfigurationProvider: ApmConfiguration,
    private val logger: InternalLogger,
) : Validator<Unit> {

    /**
     * Order matters here. Only the first failing check is logged, and later flags are never
     * queried. For example, if APM is both unavailable and disabled, only the availability message
     * appears.
     */
    override fun validate(item: Unit): Boolean {
        return when {
            !apmConfigurationProvider.isApmFeatureAvailable() -> reportError("endScreenLoading wasn’t called as the feature seems to be disabled for your Acme company account. Please contact support for more information.")
            !apmConfigurationProvider.isApmEnabled() -> reportError("endScreenLoading wasn't called. Please make sure to enable APM first by following the instructions at this link: https://docs.acme.example/reference#enable-or-disable-apm")
            !apmConfigurationProvider.isScreenLoadingFeatureAvailable() -> reportError("endScreenLoading wasn’t called as the feature seems to be disabled for your Acme company account. Please contact support for more information.")
            !apmConfigurationProvider.isScreenLoadingEnabled() -> reportError("endScreenLoading wasn't called as Screen Loading seems to be disabled. Please make sure to enable Screen Loading first by following the instructions at this link: https://docs.acme.example/reference/enable-or-disable-screen-loading")
            !apmConfigurationProvider.isUiTraceEnabled() -> reportError("endScreenLoading wasn't called as Auto UI Traces seems to be disabled. Please make sure to enable Auto UI Traces first by following the instructions at this link: https://docs.acme.example/reference#enable-or-disable-auto-ui-traces")
            !apmConfigurationProvider.isEndScreenLoadingEnabled() -> reportError("endScreenLoading wasn’t called as the feature seems to be disabled for your Acme company account. Please contact support for more information.")
            else -> true
        }
    }

    /**
     * Logs at error level and returns false, so each `when` branch can report the error and
     * produce the result in one expression.
     */
    private fun reportError(errorMessage: String): Boolean {
        logger.e(errorMessage)
        return false
    }
}
