package com.instabug.fatalhangs.configuration

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** The fatal hangs' switch, threshold and repro configurations. */
interface FatalHangsConfig : ReproConfigurationsProvider {
    /**
     * Whether fatal hangs are on; sensitivity is the threshold they are measured against.
     */
    val isEnabled: Boolean

    /** How long, in milliseconds, the main thread is blocked before it is a fatal hang. */
    val sensitivity: Long
}
