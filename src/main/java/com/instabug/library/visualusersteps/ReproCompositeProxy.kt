package com.instabug.library.visualusersteps

import java.util.concurrent.ConcurrentHashMap

/**
 * The proxy that all features share: it keeps what each feature, by its auth id, wanted when it
 * was last evaluated; repro steps, or screenshots, are captured while any feature wants them.
 */
class ReproCompositeProxy : ReproCapturingProxy {
    private val steps = ConcurrentHashMap<Int, Boolean>()
    private val screenshots = ConcurrentHashMap<Int, Boolean>()

    override fun evaluate(configurationsProvider: ReproConfigurationsProvider) {
        steps[configurationsProvider.reproProxyAuthId] = configurationsProvider.isReproStepsEnabled()
        screenshots[configurationsProvider.reproProxyAuthId] = configurationsProvider.isReproScreenshotsEnabled()
    }

    val isCapturingSteps: Boolean get() = steps.containsValue(true)

    val isCapturingScreenshots: Boolean get() = screenshots.containsValue(true)
}
