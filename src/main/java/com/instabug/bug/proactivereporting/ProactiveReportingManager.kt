/*
 * Reacts to frustrating-experience events by showing a proactive-reporting dialog after a delay or
 * by attaching a backend external id to the matching bug. Each event is moved to an IO task. A
 * detection then posts a delayed task that rechecks the enabled state and the gap since the last
 * modal, then launches the dialog activity through the presentation manager. An external id goes
 * to the bug in progress when the internal ids match, and otherwise to the cached bug. If the
 * cache cannot take it yet, the id waits in a map until the bug-report-saved event for that
 * internal id arrives, and then the sync manager starts.
 */
package com.instabug.bug.proactivereporting

import com.instabug.bug.BugFacade
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.network.BugSyncManager
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigProvider
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.library.PresentationManager
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import java.util.concurrent.TimeUnit

internal class ProactiveReportingManager(
    private val configsProvider: ProactiveReportingConfigProvider
) : FrustratingExperienceListener {

    /**
     * Holds external ids keyed by internal id until the bug reaches the cache; it is touched only
     * by the two synchronized handlers, which guard it across IO threads.
     */
    private val pendingExternalIds = mutableMapOf<Long, String>()

    override fun onFrustratingExperienceEvent(event: FrustratingExperienceEvent) {
        // The listener returns at once; all handling, including the cache writes, runs on an IO
        // thread.
        PoolProvider.postIOTask { dispatchEvent(event) }
    }

    private fun dispatchEvent(event: FrustratingExperienceEvent) {
        when (event) {
            is FrustratingExperienceEvent.Detected -> scheduleDetected(event)
            is FrustratingExperienceEvent.Synced -> handleSynced(event)
            is FrustratingExperienceEvent.BugReportSaved -> handleBugReportSaved(event)
        }
    }

    private fun scheduleDetected(detected: FrustratingExperienceEvent.Detected) {
        // Checked when the event arrives and again when the delayed task runs, so nothing shows
        // after the feature is disabled within the delay; a shown dialog counts for the gap at once.
        if (canShowDialog()) {
            // The delay is detectionGap seconds, read when the event arrives: a value of 5 gives
            // 5000 ms.
            PoolProvider.postDelayedTask(
                {
                    if (canShowDialog()) {
                        // The time is stamped before showing, so a later queued detection finds
                        // the modal gap unmet.
                        configsProvider.lastModalTime = TimeUtils.currentTimeMillis()
                        showDialogOnUi(detected)
                    }
                },
                TimeUnit.SECONDS.toMillis(configsProvider.detectionGap)
            )
        }
    }

    private fun canShowDialog(): Boolean {
        // Both the persisted availability and the in-memory flag must hold, and the gap is
        // converted from seconds: a modalsGap of 30 is passed as 30000 ms along with the last
        // modal time.
        return configsProvider.isEnabled() && TimeUtils.hasDurationPassed(
            configsProvider.lastModalTime,
            TimeUnit.SECONDS.toMillis(configsProvider.modalsGap)
        )
    }

    private fun showDialogOnUi(detected: FrustratingExperienceEvent.Detected) {
        PresentationManager.getInstance().show {
            // If no activity is current when the block runs, nothing starts, even though the modal
            // time was already stamped.
            InstabugInternalTrackingDelegate.getInstance()
                .currentActivity?.let { activity ->
                    activity.startActivity(
                        ProactiveReportingDialogActivity.createIntent(
                            activity,
                            detected.type,
                            detected.internalId
                        )
                    )
                }
        }
    }

    @Synchronized
    private fun handleSynced(synced: FrustratingExperienceEvent.Synced) {
        // An event without an external id is ignored.
        synced.externalId?.let { externalId ->
            if (
                BugFacade.getReportingState().currentBug?.internalId != synced.internalId ||
                BugFacade.getReportingState().currentBug == null
            ) {
                // This bug is not the one in progress, so the id goes to its cached record; a
                // false result keeps the id until the matching save event arrives.
                val updated = BugServiceLocator.getBugCache()
                    .updateExternalId(synced.internalId, externalId)

                if (!updated) {
                    pendingExternalIds[synced.internalId] = externalId
                } else {
                    BugSyncManager.getInstance().start()
                }
            } else {
                // The bug still being reported gets the id in memory, so no cache write or sync
                // starts here.
                BugFacade.getReportingState().currentBug?.externalId = externalId
            }
        }
    }

    @Synchronized
    private fun handleBugReportSaved(saved: FrustratingExperienceEvent.BugReportSaved) {
        // Only an id left pending by handleSynced is written; the entry is then removed and sync
        // started whatever the cache returns.
        if (pendingExternalIds.containsKey(saved.internalId)) {
            pendingExternalIds[saved.internalId]?.let { externalId ->
                BugServiceLocator.getBugCache().updateExternalId(saved.internalId, externalId)
                pendingExternalIds.remove(saved.internalId)
                BugSyncManager.getInstance().start()
            }
        }
    }
}
