package com.instabug.apm.appflow.usecases

import com.instabug.apm.appflow.configuration.AppFlowConfigurations
import com.instabug.apm.appflow.handler.AppFlowHandler

/**
 * Runs when the app goes to the background: the flows in progress are marked as in background,
 * with the end reason (1) that ends them as abandoned if the app idles there past the threshold.
 */
class BackgroundUseCase(
    private val handler: AppFlowHandler,
    private val configurationProvider: AppFlowConfigurations
) : AppFlowUseCase {
    /**
     * When enabled is false the handler isn't called and the result is null.
     */
    override fun invoke(params: Any?): Boolean? =
        if (configurationProvider.enabled) handler.refreshActiveFlows(1, true) else null
}
