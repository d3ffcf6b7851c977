package com.instabug.apm.util.device

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import com.instabug.apm.util.powermanagement.BatteryLevelListener
import com.instabug.library.util.OrientationUtils
import kotlin.math.roundToInt

/** The state of the device an activity shows on: battery, power save mode, orientation and refresh rate. */
class ActivityDeviceStateProvider {
    /** The battery level in percent, or -1 when unknown. */
    fun getBatteryLevel(activity: Activity): Int =
        BatteryLevelListener.batteryLevel(activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))

    /**
     * Null, not false, when the power service is not a PowerManager, so callers must keep unknown
     * apart from off.
     */
    fun isPowerSaveModeEnabled(activity: Activity): Boolean? =
        (activity.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isPowerSaveMode

    /**
     * Any orientation not reported as landscape, for whatever reason, is given as "portrait".
     */
    fun getScreenOrientation(activity: Activity): String =
        if (OrientationUtils.isInLandscape(activity)) "landscape" else "portrait"

    /** The refresh rate of the activity's display, in frames per second. */
    @Suppress("DEPRECATION")
    fun getRefreshRate(activity: Activity): Int = activity.windowManager.defaultDisplay.refreshRate.roundToInt()
}
