package com.instabug.fatalhangs

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.fatalhangs.di.FatalHangsLocator

/** Supplies the listener that takes the fatal hangs' configurations, resolved lazily by the feature. */
internal object ConfigurationsProvider : () -> ConfigurationsListener {
    /**
     * The same lazy instance that FatalHangsConfigProvider gives, so a parsed response changes the
     * config the watcher reads.
     */
    override fun invoke(): ConfigurationsListener = FatalHangsLocator.fatalHangsConfig()
}
