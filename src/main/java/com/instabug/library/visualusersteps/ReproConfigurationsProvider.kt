package com.instabug.library.visualusersteps

/** A feature's repro configurations, as the capturing of repro steps and screenshots reads them. */
interface ReproConfigurationsProvider {
    /** The feature's own id with the repro capturing proxy. */
    val reproProxyAuthId: Int

    fun isReproStepsEnabled(): Boolean

    fun isReproScreenshotsEnabled(): Boolean
}
