package com.instabug.fatalhangs

import com.instabug.fatalhangs.configuration.FatalHangsConfig
import com.instabug.fatalhangs.di.FatalHangsLocator

/** Supplies the fatal hangs' configurations, resolved lazily by the feature. */
internal object FatalHangsConfigProvider : () -> FatalHangsConfig {
    /**
     * The same lazy instance the configurations listener gets, so its values follow the latest
     * response.
     */
    override fun invoke(): FatalHangsConfig = FatalHangsLocator.fatalHangsConfig()
}
