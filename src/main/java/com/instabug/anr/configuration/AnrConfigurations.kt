package com.instabug.anr.configuration

import com.instabug.library.visualusersteps.ReproConfigurationsProvider

/** The ANR feature's switches, and its repro modes. */
interface AnrConfigurations : ReproConfigurationsProvider {
    /** ANRs are reported. */
    val isEnabled: Boolean

    /** ANRs are read from the exits the platform recorded, as background ANRs are. */
    val isBgAnrEnabled: Boolean
}
