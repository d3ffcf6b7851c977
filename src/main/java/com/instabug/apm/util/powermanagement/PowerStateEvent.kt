package com.instabug.apm.util.powermanagement

/** Told of the device's battery level and power save mode as they change. */
interface PowerStateEvent {
    /**
     * Level in percent, or -1 when the broadcast lacks a level or a valid scale.
     */
    fun onBatteryLevelChanged(level: Int)
    fun onPowerSaveModeChanged(isEnabled: Boolean)
}
