package com.instabug.commons

import android.content.Context
import com.instabug.commons.lifecycle.LifecycleNotifier
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/**
 * A feature's detector, told of the SDK's start ([onInit], then [onStart]), of the app coming to
 * the foreground ([onWake]) and going to the background ([onSleep]), and of the core's events.
 */
internal interface LifecycleListener : LifecycleNotifier.LifecycleObserver {
    /**
     * This is called before onStart, so what onStart needs can be set up here.
     */
    fun onInit(context: Context)
    fun onStart(context: Context)
    fun onWake()
    fun onSleep()
    fun onDestroy()
    fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent)
}
