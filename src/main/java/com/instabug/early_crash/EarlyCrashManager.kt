/*
 * Decides whether early crashes cached before init are kept and uploaded, or discarded, in
 * response to SDK lifecycle and core events. All work runs as ordered IO tasks under one tag, so
 * the enabled flag is read and written in the order the events arrive. onStart reads the flag,
 * trims the cache and triggers the pending upload. Feature updates recompute the flag and clear
 * the cache when it turns off, and network activation retries the upload while it is on.
 */
package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.LifecycleListener
import com.instabug.early_crash.di.EarlyCrashServiceLocator
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

internal class EarlyCrashManager : LifecycleListener {

    /**
     * Starts false and is changed only inside ordered IO tasks.
     */
    private var enabled: Boolean = false

    override fun onWake() { /* do nothing */
    }

    override fun onSleep() { /* do nothing */
    }

    override fun onDestroy() { /* do nothing */
    }

    private fun refreshEnabled() {
        val isEnabled = EarlyCrashServiceLocator.configurations().isEarlyCrashReportingEnabled()
        // Returning early when nothing changed avoids clearing the cache again on repeated feature
        // updates.
        if (isEnabled == this.enabled) return

        // Turning on only updates the flag; pending crashes go out on the next onStart or
        // NetworkActivated.
        this.enabled = isEnabled
        if (!isEnabled) {
            EarlyCrashServiceLocator.cacheHandler().clearCrashes(CacheExecutor.cacheOpsExecutor())
        }
    }

    private fun uploadPendingCrashes() {
        if (enabled) {
            // The trim to the configured maximum is submitted before the upload action is invoked.
            EarlyCrashServiceLocator.cacheHandler().deleteOldestCrashes(
                EarlyCrashServiceLocator.configurations().getMaxCachedCrashes(),
                CacheExecutor.cacheOpsExecutor()
            )

            // pendingUploadAction() returns a function, which the trailing () invokes.
            EarlyCrashServiceLocator.pendingUploadAction()()
        } else {
            EarlyCrashServiceLocator.cacheHandler().clearCrashes(CacheExecutor.cacheOpsExecutor())
        }
    }

    override fun onInit(context: Context) {
        // The crash detectors are set up now: crashes are theirs from here on.
        EarlyCrashHandler.stop()
    }

    override fun onStart(context: Context) {
        runOnIoThread {
            enabled = EarlyCrashServiceLocator.configurations().isEarlyCrashReportingEnabled()
            uploadPendingCrashes()
        }
    }

    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> {
                runOnIoThread {
                    if (enabled)
                        EarlyCrashServiceLocator.pendingUploadAction()()
                }
            }

            is IBGSdkCoreEvent.Features.Updated -> {
                runOnIoThread {
                    refreshEnabled()
                }
            }

            is IBGSdkCoreEvent.FeaturesFetched -> {
                runOnIoThread {
                    // The response is applied first so that refreshEnabled reads the configuration
                    // after this response is processed.
                    EarlyCrashServiceLocator.featuresUpdater().onResponse(sdkCoreEvent.response)
                    refreshEnabled()

                }
            }

            else -> {
                /* no-op */
            }
        }
    }

    /**
     * Invokes the given [operation] on the IO thread where all lifecycle operations should
     * be executed for proper ordering.
     */
    private fun runOnIoThread(operation: () -> Unit) {
        PoolProvider.postOrderedIOTask(ORDERED_TASK_TAG) { operation() }
    }

    companion object {
        private const val ORDERED_TASK_TAG = "early-crashes-lifecycle-op-exec"
    }
}
