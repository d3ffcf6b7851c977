/*
 * Builds a new ScreenLoadingRepository on each create call, combining a new
 * UiLoadingMetricHandlerFactory with the UI trace cache handler and stages validator taken from
 * ApmDependencies and ScreenLoadingDependencies.
 */
package com.instabug.apm.screenloading.repo

import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.screenloading.UiLoadingMetricHandlerFactory
import com.instabug.apm.screenloading.di.ScreenLoadingDependencies
import com.instabug.library.factory.Factory

internal class ScreenLoadingRepoFactory : Factory<ScreenLoadingRepo> {

    override fun create(): ScreenLoadingRepo {
        val uiLoadingMetricHandlerFactory = UiLoadingMetricHandlerFactory()
        val screenLoadingCacheHandler = ApmDependencies.getUiTraceCacheHandler()
        val stagesValidator = ScreenLoadingDependencies.getStagesValidator()
        return ScreenLoadingRepository(uiLoadingMetricHandlerFactory, screenLoadingCacheHandler, stagesValidator)
    }
}
