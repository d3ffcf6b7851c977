/*
 * Drives background ANR reporting through the SDK lifecycle. Init, start, wake, sleep and most
 * core events post their work as tasks that share one IO queue key, "bg-anr-op", so state changes
 * happen off the calling thread. The shared enabled flag is set from the settings on init and on
 * feature updates. It decides whether cache watchers stay registered, snapshots are captured,
 * stored ANRs are migrated and the detector starts. Migration links each migrated ANR to its
 * session, links sessions that have no ANR to both incident types, then signals session data
 * readiness.
 */
package com.instabug.bganr

import android.content.Context
import com.instabug.anr.di.AnrDi
import com.instabug.anr.model.AnrModel
import com.instabug.commons.LifecycleListener
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.logging.logVerbose
import com.instabug.commons.logging.logWarning
import com.instabug.commons.logging.runOrReportError
import com.instabug.commons.models.Incident
import com.instabug.commons.snapshot.StateSnapshotCaptor
import com.instabug.commons.utils.CommonsUtils
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionV3.sync.allFilter
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.settings.SettingsManager
import com.instabug.library.util.threading.PoolProvider
import java.io.File

internal class BgAnrPlugin : LifecycleListener {

    /**
     * Starts true so that the watchers onStart adds stay in place until a queued task decides
     * otherwise. It is only written inside tasks posted to the queue.
     */
    private var enabled = true

    // region LifecycleListener
    override fun onInit(context: Context) {
        if (!CommonsUtils.isSupported()) return
        // Reading the settings and migrating both run on the queue, not on the caller's thread.
        postTask {
            enabled = isAnrEnabled()
            logVerbose("ANRs-V2 -> Initial state = $enabled")

            if (!enabled) {
                removeWatchers()
            }

            // Applies repro modes stored at init; later changes arrive through the ReproState core
            // event.
            SettingsManager.getInstance()?.reproConfigurations?.let {
                handleReproModes(it.modesMap)
            }

            if (!AnrModules.bgAnrSettings.isAvailable) {
                logWarning("Background ANR wasn't enabled as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
            }

            // Only the isAnrEnabled setting triggers migration here, so an app where only
            // isEnabled is true gets no migration at init.
            if (AnrModules.bgAnrSettings.isAnrEnabled) {
                AnrModules.context?.let {
                    migrateStoredAnrs(it)
                }
            }
        }
    }

    override fun onStart(context: Context) {
        if (!CommonsUtils.isSupported()) {
            logWarning("Instabug Background ANR is disabled because It's supported starting from Android 11.")
            return
        }

        // Watchers are added whatever the flag says; onInit and onFeatureStateChange remove them
        // when ANRs are disabled, and so does a removal queued after onInit's task, in case that
        // task ran before this start.
        addWatchers()
        postTask { if (!enabled) removeWatchers() }
    }

    override fun onWake() {
        if (!CommonsUtils.isSupported()) return
        logVerbose("ANRs-V2 -> Plugin is waking..")
        // Runs on every wake while enabled. Each run links the running session, restarts snapshot
        // capture, writes a baseline file and migrates again.
        postTask {
            if (enabled) {
                reportFeatureAnrs()
                startSnapshotCapture()
                logCurrentSession()
                AnrModules.context?.let {
                    migrateStoredAnrs(it)
                }
            }
        }
    }

    override fun onSleep() {
        if (!CommonsUtils.isSupported()) return
        // Runs whatever the flag says, so capture is stopped and cleansing consent is given even
        // after the feature has been disabled.
        postTask {
            stopSnapshotCapture()
            applyCleansingConsent()
        }
    }

    override fun onDestroy() {}

    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        if (!CommonsUtils.isSupported()) return
        when (sdkCoreEvent) {
            is IBGSdkCoreEvent.FeaturesFetched -> {
                logVerbose("ANRs-V2 -> received features fetched")
                // The fetched response goes to the feature set handler first, so
                // onFeatureStateChange reads the updated settings.
                postTask {
                    AnrModules.featureSetHandler
                        .onFeaturesFetched(sdkCoreEvent.response)

                    onFeatureStateChange()
                }
            }

            is IBGSdkCoreEvent.Features -> {
                logVerbose("ANRs-V2 -> received features")
                postTask { onFeatureStateChange() }
            }

            is IBGSdkCoreEvent.ReproState -> handleReproModes(sdkCoreEvent.modesMap)

            is IBGSdkCoreEvent.NetworkActivated -> {
                logVerbose("ANRs-V2 -> received network activated")
                // startAnrDetector checks the flag itself, so this does nothing while disabled.
                postTask { startAnrDetector() }
            }

            else -> {
                // no-op
            }
        }
    }
    // endregion

    // region State Orchestration
    private fun isAnrEnabled() =
        AnrModules.bgAnrSettings.isEnabled ||
                AnrModules.bgAnrSettings.isAnrEnabled

    /**
     * Acts only on a transition. For example, if enabled is true and the settings still say
     * enabled, it returns at once, so repeated Features events do not re-add watchers or migrate
     * again.
     */
    private fun onFeatureStateChange() {
        if (isAnrEnabled() == enabled) return
        if (isAnrEnabled()) {
            enabled = true
            logVerbose("ANRs-V2 -> enabled")
            reportFeatureAnrs()
            startSnapshotCapture()
            logCurrentSession()
            AnrModules.context?.let {
                migrateStoredAnrs(it)
            }
            // Watchers are registered last, after migration has used the stored sessions.
            addWatchers()
        } else {
            enabled = false
            logVerbose("ANRs-V2 -> disabled")
            // Before the stored files under the base directory are deleted, the running session is
            // linked to both incident types with no cache directory.
            reportRunningSessionAnrs()
            stopSnapshotCapture()
            AnrModules.baseDirectory.deleteFileDir()
            removeWatchers()
            if (!AnrModules.bgAnrSettings.isAvailable) {
                logWarning("Background ANR wasn't enabled as the feature seems to be disabled for your Instabug company account. Please contact support for more information.")
            }
        }
    }

    /**
     * Steps run in a fixed order: migrate, give cleansing consent, link sessions, notify
     * readiness, notify the migration listener, start the detector. Callers ignore the returned
     * result.
     */
    private fun migrateStoredAnrs(context: Context): MigrationResult {
        val result = AnrModules.anrV2Migrator
            .migrateSessions(context)
        logVerbose("ANRs-V2 -> migration result $result")
        applyCleansingConsent()
        reportMigratedAnrs(result)
        notifySessionReadiness(result)
        AnrDi.migrationNotifier.onMigrated(context, result.migratedIds)
        // Guarded by the flag, so a migration run while disabled does not start detection.
        startAnrDetector()
        return result
    }

    /**
     * The handler receives the new modes before the proxy re-evaluates the ANR repro target.
     */
    private fun handleReproModes(modesMap: Map<Int, Int>) {
        AnrDi.reproHandler.handle(modesMap)
        CommonsLocator.getReproProxy().evaluate(
            AnrDi.reproTarget
        )
    }
    // endregion

    // region Framework Listeners
    private fun addWatchers() {
        // The background, foreground and UI caches are always handled together, with the same
        // argument that removeWatchers and applyCleansingConsent use.
        AnrModules.bgAnrCache.addWatcher(3)
        AnrModules.fgAnrCache.addWatcher(3)
        AnrModules.uiAnrCache.addWatcher(3)
    }

    private fun removeWatchers() {
        AnrModules.bgAnrCache.removeWatcher(3)
        AnrModules.fgAnrCache.removeWatcher(3)
        AnrModules.uiAnrCache.removeWatcher(3)
    }

    private fun applyCleansingConsent() {
        AnrModules.bgAnrCache.consentOnCleansing(3)
        AnrModules.fgAnrCache.consentOnCleansing(3)
        AnrModules.uiAnrCache.consentOnCleansing(3)
    }

    private fun startAnrDetector() {
        // Called from onCoreEvent's network task and from every migration, so this check is the
        // only gate.
        if (!enabled) return
        AnrModules.anrDetector.start()
    }
    // endregion

    // region Snapshot Capture
    private fun startSnapshotCapture() {
        AnrModules.snapshotCaptor.start(
            3,
            StateSnapshotCaptor.Factory()
        )
    }

    private fun stopSnapshotCapture() {
        AnrModules.snapshotCaptor.stop(
            3,
            StateSnapshotCaptor.ID
        )
    }
    // endregion

    // region Session Linking
    private fun logCurrentSession() {
        // No baseline file is written when the cache has no current session directory.
        val session = AnrModules.bgAnrCache.currentSessionDirectory
        logVerbose("ANRs-V2 -> Current session id: ${session?.name}")
        session?.let(::createBaselineFile)
    }

    private fun createBaselineFile(cacheDir: File) {
        // A failure while creating the file is reported through runOrReportError instead of
        // propagating into the queued task.
        runCatching {
            logVerbose("ANRs-V2 -> Creating baseline file for session ${cacheDir.name}")
            BgAnrCacheDirectory.createBaselineTraceFile(cacheDir)
        }.runOrReportError("ANRs-V2 -> Couldn't create baseline file for current session.")
    }

    /**
     * Each incident type is linked on its own setting. For example, isEnabled true and
     * isAnrEnabled false links only BG_ANR, and both true links both types.
     */
    private fun reportFeatureAnrs() {
        val runningSession = InstabugCore.getRunningSession()
        runningSession?.also {
            val validatedSession = it.takeIf { AnrModules.bgAnrSettings.isEnabled }
            validatedSession?.let { session ->
                AnrModules.sessionLinker.linkIncidentType(session.id, Incident.Type.BG_ANR)
            }
        }

        runningSession?.also {
            val validatedSession = it.takeIf { AnrModules.bgAnrSettings.isAnrEnabled }
            validatedSession?.let { session ->
                AnrModules.sessionLinker.linkIncidentType(session.id, Incident.Type.ANR)
            }
        }
    }

    /**
     * Unlike reportFeatureAnrs, this ignores the settings and links both types with a null cache
     * directory name.
     */
    private fun reportRunningSessionAnrs() {
        val session = InstabugCore.getRunningSession()
        session?.also { runningSession ->
            AnrModules.sessionLinker.linkIncident(
                sessionId = runningSession.id,
                cacheDirName = null,
                type = Incident.Type.BG_ANR
            )
        }

        session?.also { runningSession ->
            AnrModules.sessionLinker.linkIncident(
                sessionId = runningSession.id,
                cacheDirName = null,
                type = Incident.Type.ANR
            )
        }
    }

    /**
     * Each migrated ANR is linked under its own session, with its metadata uuid as the cache
     * directory name.
     */
    private fun reportMigratedAnrs(migrationResult: MigrationResult) {
        migrationResult.anrModels.forEach {
            AnrModules.sessionLinker.linkIncident(
                sessionId = it.sessionId,
                cacheDirName = it.metadata.uuid,
                type = it.type,
            )
        }

        // Link sessions that have no migrated ANR to both incident types.
        (migrationResult.sessionIds - migrationResult
            .anrModels
            .map(AnrModel::sessionId)
            .toSet())
            .forEach { sessionId ->
                AnrModules.sessionLinker.linkIncident(
                    sessionId = sessionId,
                    cacheDirName = null,
                    type = Incident.Type.BG_ANR,
                )
                // For example, with session ids {a, b, c} and models only for a, sessions b and c
                // each get a BG_ANR and an ANR link with no cache directory.
                AnrModules.sessionLinker.linkIncident(
                    sessionId = sessionId,
                    cacheDirName = null,
                    type = Incident.Type.ANR,
                )
            }
    }

    /**
     * Any migrated model selects noneFilter. Otherwise the when yields null and the elvis falls
     * back to allFilter. So {} gives allFilter, and one model gives noneFilter.
     */
    private fun notifySessionReadiness(migrationResult: MigrationResult) {
        val readinessFilter = when {
            migrationResult.anrModels.isNotEmpty() -> noneFilter
            else -> null
        } ?: allFilter

        InstabugCore.notifyV3SessionDataReadiness(readinessFilter)
    }
    // endregion

    private fun postTask(task: () -> Unit) = PoolProvider.postOrderedIOTask("bg-anr-op") {
        // Every task posts under the same key, which is what the removal queued in onStart relies
        // on to run after onInit's task.
        task()
    }
}
