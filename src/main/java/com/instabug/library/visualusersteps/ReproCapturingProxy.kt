package com.instabug.library.visualusersteps

/** Stands between the features and the capturing of repro steps and screenshots. */
interface ReproCapturingProxy {
    /** Takes the feature's current repro configurations into account. */
    fun evaluate(configurationsProvider: ReproConfigurationsProvider)
}
