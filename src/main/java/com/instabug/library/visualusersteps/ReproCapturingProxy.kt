package com.instabug.library.visualusersteps

/**
 * Keeps the user's steps and screenshots captured while any feature's repro modes ask for them;
 * each feature hands its modes in through [evaluate] whenever they change.
 */
class ReproCapturingProxy {
    /**
     * A provider stays in a set while its modes ask for that capture. Capture is on while its set
     * is not empty.
     */
    private val stepsRequesters = mutableSetOf<ReproConfigurationsProvider>()
    private val screenshotsRequesters = mutableSetOf<ReproConfigurationsProvider>()

    val isReproStepsCapturing: Boolean
        @Synchronized get() = stepsRequesters.isNotEmpty()

    val isReproScreenshotsCapturing: Boolean
        @Synchronized get() = screenshotsRequesters.isNotEmpty()

    @Synchronized
    fun evaluate(provider: ReproConfigurationsProvider) {
        // Sets make a repeated evaluate harmless: adding twice, or removing an absent provider,
        // changes nothing.
        if (provider.isReproStepsEnabled()) stepsRequesters.add(provider) else stepsRequesters.remove(provider)
        if (provider.isReproScreenshotsEnabled()) screenshotsRequesters.add(provider) else screenshotsRequesters.remove(provider)
    }
}
