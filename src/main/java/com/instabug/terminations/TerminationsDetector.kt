package com.instabug.terminations

import android.content.Context
import com.instabug.commons.LifecycleListener
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/**
 * The terminations feature's detector among the crash-family ones. The feature holds only its
 * wiring (di/TerminationsLocator), so it has nothing to do on the SDK's lifecycle.
 */
internal class TerminationsDetector : LifecycleListener {
    /**
     * Every callback, core events included, does nothing, so their order of calls has no effect.
     */
    override fun onInit(context: Context) {}

    override fun onStart(context: Context) {}

    override fun onWake() {}

    override fun onSleep() {}

    override fun onDestroy() {}

    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {}
}
