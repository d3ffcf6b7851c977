package com.instabug.library.visualusersteps

/** A feature's repro modes: whether its reports take the user's steps and screenshots. */
interface ReproConfigurationsProvider {
    /**
     * Read only when evaluate runs. A change counts once evaluate is called again.
     */
    fun isReproStepsEnabled(): Boolean
    fun isReproScreenshotsEnabled(): Boolean
}
