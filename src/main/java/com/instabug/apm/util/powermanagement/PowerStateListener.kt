package com.instabug.apm.util.powermanagement

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Receives the system's [action] broadcasts while at least one [PowerStateEvent] is registered,
 * and tells each of them.
 */
abstract class PowerStateListener(private val context: Context, private val action: String) : BroadcastReceiver() {
    /**
     * onReceive iterates while register and unregister change the set; an event registered twice
     * is held once.
     */
    private val events = CopyOnWriteArraySet<PowerStateEvent>()

    /**
     * Synchronized so the empty check and the receiver registration act together: two first
     * registrations never both register it.
     */
    @Synchronized
    fun register(event: PowerStateEvent) {
        if (events.isEmpty()) {
            val filter = IntentFilter(action)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Not exported, so only the system and this app can deliver the action to it.
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(this, filter)
            }
        }
        events.add(event)
    }

    @Synchronized
    fun unregister(event: PowerStateEvent) {
        // Unregisters only when this removal emptied the set, so removing an unknown event never
        // unregisters the receiver, which would throw if done twice.
        if (events.remove(event) && events.isEmpty()) context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) = events.forEach { notify(it, context, intent) }

    protected abstract fun notify(event: PowerStateEvent, context: Context, intent: Intent)
}

/** Tells the registered events of each battery level change, in percent. */
class BatteryLevelListener(context: Context) : PowerStateListener(context, Intent.ACTION_BATTERY_CHANGED) {
    override fun notify(event: PowerStateEvent, context: Context, intent: Intent) =
        event.onBatteryLevelChanged(batteryLevel(intent))

    companion object {
        /** The battery level in percent of a battery change broadcast, or -1 without one. */
        fun batteryLevel(intent: Intent?): Int {
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Integer division truncates: level 45 of scale 50 gives 90, level 1 of scale 3 gives
            // 33.
            return if (level < 0 || scale <= 0) -1 else level * 100 / scale
        }
    }
}

/** Tells the registered events of each change of the power save mode. */
class PowerSaveModeListener(context: Context) :
    PowerStateListener(context, PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
    /**
     * No event is told when the power service is not a PowerManager.
     */
    override fun notify(event: PowerStateEvent, context: Context, intent: Intent) {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)
            ?.let { event.onPowerSaveModeChanged(it.isPowerSaveMode) }
    }
}
