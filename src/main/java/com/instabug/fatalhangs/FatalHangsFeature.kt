/*
 * Starts and stops a hang-detection thread, and syncs saved hangs, in response to SDK lifecycle
 * calls and core events. Configuration, hang settings and the repro proxy are looked up lazily on
 * first use. A features event or a features fetch re-reads the settings. When enabled, a thread is
 * started if activities are running; when disabled, the thread is interrupted and stored hangs are
 * flushed on the hangs executor. Each detected hang is saved and synced at once, and syncs are
 * serialized through one lock. Init also syncs, and so does network activation when the feature is
 * enabled.
 */
package com.instabug.fatalhangs

import android.content.Context
import com.instabug.commons.LifecycleListener
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.logging.logVerbose
import com.instabug.fatalhangs.configuration.FatalHangsConfig
import com.instabug.fatalhangs.di.FatalHangsLocator
import com.instabug.fatalhangs.model.FatalHang
import com.instabug.library.Instabug
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.visualusersteps.ReproCapturingProxy

internal class FatalHangsFeature : LifecycleListener {
    /**
     * Each provider is a function object given to lazy, so constructing the feature performs no
     * lookups.
     */
    private val configurationsLazy = lazy(ConfigurationsProvider)
    private val fatalHangsConfigLazy = lazy(FatalHangsConfigProvider)
    private val reproProxyLazy = lazy(ReproProxyProvider)
    private val configurations: ConfigurationsListener get() = configurationsLazy.value
    private val fatalHangsConfig: FatalHangsConfig get() = fatalHangsConfigLazy.value
    private val reproProxy: ReproCapturingProxy get() = reproProxyLazy.value
    /**
     * Null means no thread is held. startHangThread relies on this to avoid starting a second
     * thread.
     */
    private var hangThread: Thread? = null
    /**
     * Each reported hang is saved with the application context and then synced immediately.
     */
    private val hangHandler: (FatalHang) -> Unit = { hang ->
        FatalHangsLocator.hangsRepository().saveHang(hang, Instabug.getApplicationContext())
        syncHangs()
    }

    // Runs flushHangs on the hangs executor, if there is one.
    private fun scheduleHangsFlush() {
        FatalHangsLocator.hangsExecutor()?.execute() { flushHangs() }
    }

    private fun flushHangs() {
        // Loaded hangs are written back to the repository as one batch.
        val hangs = FatalHangsLocator.loadHangs()
        FatalHangsLocator.hangsRepository().saveHangs(hangs)
    }

    private fun evaluateState() {
        // The repro proxy is re-evaluated on every path, before the thread is started or stopped.
        reproProxy.evaluate(fatalHangsConfig)
        if (fatalHangsConfig.isEnabled) {
            startHangThread()
        } else {
            stopHangThread()
            scheduleHangsFlush()
        }
    }

    private fun onNetworkActivated() {
        if (!fatalHangsConfig.isEnabled) return
        syncHangs()
    }

    private fun hasStartedActivities(): Boolean {
        return InstabugCore.getStartedActivitiesCount() > 0
    }
    private fun startHangThread() {
        // All three conditions must hold. For example, onWake with zero started activities leaves
        // hangThread null.
        if (fatalHangsConfig.isEnabled && hangThread == null && hasStartedActivities()) {
            hangThread = FatalHangsLocator.createHangThread(hangHandler)
                .also {
                    it.start()
                }
        }
    }

    private fun stopHangThread() {
        hangThread?.let {
            // interrupt only requests the thread to stop. The reference is cleared anyway, so a
            // later start creates a fresh thread.
            it.interrupt()
        }
        hangThread = null
    }

    private fun syncHangs() {
        // Serializes sync calls by locking on the class name.
        synchronized(FatalHangsFeature::class.java.name) {
            FatalHangsLocator.hangsSyncer().sync()
        }
    }

    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        // NetworkActivated is matched as a single value and the other cases by type. Any other
        // event is ignored.
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("Fatal hangs received network activated event")
                onNetworkActivated()
            }

            is IBGSdkCoreEvent.ReproState -> handleModes(sdkCoreEvent.modesMap)
            is IBGSdkCoreEvent.FeaturesFetched -> handleFeaturesFetched(sdkCoreEvent.response)
            is IBGSdkCoreEvent.Features -> evaluateState()
            else -> {

            }
        }
    }

    private fun handleFeaturesFetched(response: String) {
        // The response is applied before evaluateState, so the thread decision uses the new
        // settings.
        configurations.onResponse(response)
        evaluateState()
    }

    private fun handleModes(modesMap: Map<Int, Int>) {
        configurations.handle(modesMap)
        // Only the proxy is re-evaluated here. The hang thread is left as it is.
        reproProxy.evaluate(fatalHangsConfig)
    }

    // Applies the stored repro modes, then syncs cached hangs.
    private fun loadModesAndSync() {
        // If the settings manager or the stored repro configurations are null, the modes are
        // skipped but the sync still runs.
        SettingsManager.getInstance()?.reproConfigurations?.let {
            handleModes(it.modesMap)
        }
        syncHangs()
    }

    override fun onInit(context: Context) {
        // The load and sync are posted as an IO task rather than run inside onInit.
        PoolProvider.postIOTaskWithCheck {
            loadModesAndSync()
        }
    }

    override fun onStart(context: Context) {
        // This does not start the thread. That happens in evaluateState or onWake.
        configurations.refresh()
        reproProxy.evaluate(fatalHangsConfig)
    }

    override fun onWake() {
        startHangThread()
    }

    override fun onSleep() {
        stopHangThread()
    }

    override fun onDestroy() {
        stopHangThread()
    }

}
