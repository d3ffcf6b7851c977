package com.instabug.early_crash

import android.content.Context
import com.instabug.commons.LifecycleListener
import com.instabug.early_crash.di.EarlyCrashServiceLocator
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.util.threading.PoolProvider

internal class EarlyCrashManager : LifecycleListener {

    private var enabled: Boolean = false

    override fun wake() { /* do nothing */
    }

    override fun sleep() { /* do nothing */
    }

    override fun stop() { /* do nothing */
    }

    /**
     * Only a change in the enabled flag acts; turning it off clears pending crashes, and turning
     * it on waits for the next upload trigger.
     */
    private fun refreshEnabled() {
        val isEnabled = EarlyCrashServiceLocator.configurations().isEnabled
        if (isEnabled == this.enabled) return

        this.enabled = isEnabled
        if (!isEnabled) {
            EarlyCrashServiceLocator.cacheHandler().clearPending(CacheExecutor.cacheOpsExecutor())
        }
    }

    private fun uploadPendingCrashes() {
        // When disabled, any cached crashes are cleared rather than uploaded.
        if (enabled) {
            EarlyCrashServiceLocator.cacheHandler().uploadPending(
                EarlyCrashServiceLocator.configurations().batchSize,
                CacheExecutor.cacheOpsExecutor()
            )

            // Runs after the cached batch is queued on the cache executor.
            EarlyCrashServiceLocator.pendingUploadAction()()
        } else {
            EarlyCrashServiceLocator.cacheHandler().clearPending(CacheExecutor.cacheOpsExecutor())
        }
    }

    override fun init(context: Context) {
        /* do nothing */
    }

    override fun start(context: Context) {
        runOnIoThread {
            // Sets the flag directly instead of through refreshEnabled, so a disabled start still
            // clears pending crashes.
            enabled = EarlyCrashServiceLocator.configurations().isEnabled
            uploadPendingCrashes()
        }
    }

    override fun handleSdkCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        when (sdkCoreEvent) {
            IBGSdkCoreEvent.NetworkActivated -> {
                runOnIoThread {
                    // Network activation only retries uploads; it never clears when disabled.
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
                    // Features must be stored before refreshEnabled reads the configuration.
                    EarlyCrashServiceLocator.featuresUpdater().update(sdkCoreEvent.response)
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
        // All lifecycle work shares one ordered tag so the enabled flag is read and written in
        // posting order.
        PoolProvider.postOrderedIOTask(ORDERED_TASK_TAG) { operation() }
    }

    companion object {
        private const val ORDERED_TASK_TAG = "early-crashes-lifecycle-op-exec"
    }
}
