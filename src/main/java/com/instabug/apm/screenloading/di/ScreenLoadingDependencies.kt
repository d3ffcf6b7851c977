package com.instabug.apm.screenloading.di

import com.instabug.apm.configuration.ApmConfiguration
import com.instabug.apm.di.ApmDependencies

object ScreenLoadingDependencies {
    /** The configuration that tells which screen loading APIs may run. */
    @JvmStatic
    fun getAPMScreenLoadingConfiguration(): ApmConfiguration = ApmDependencies.getApmConfigurationProvider()
}
