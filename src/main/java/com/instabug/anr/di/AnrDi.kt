package com.instabug.anr.di

import android.content.Context
import com.instabug.anr.AnrDetector
import com.instabug.anr.configuration.AnrConfigurationProvider
import com.instabug.anr.configuration.AnrConfigurations
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.library.core.eventbus.eventpublisher.EventBus
import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** The ANR feature's parts, each had from here. */
internal object AnrDi {
    /**
     * One provider serves configurations, reproHandler and reproTarget, so the switches and modes
     * it takes in are the ones configurations reads.
     */
    private val configurationsLazy = lazy { AnrConfigurationProvider() }

    val configurations: AnrConfigurations get() = configurationsLazy.value

    /** Takes the features response and the repro modes for [configurations]. */
    val reproHandler: ConfigurationsListener get() = configurationsLazy.value

    val reproTarget: ReproConfigurationsProvider get() = configurationsLazy.value

    /**
     * Built on first use; every later use gets the same detector.
     */
    val anrDetector by lazy { AnrDetector() }

    /** Tells its subscribers the times of the exits migrated as ANRs. */
    val migrationNotifier = MigrationNotifier()

    class MigrationNotifier : EventBus<List<Long>>() {
        // The context is not used; only the ids are posted.
        @Suppress("UNUSED_PARAMETER")
        fun onMigrated(context: Context, ids: List<Long>) = post(ids)
    }
}
