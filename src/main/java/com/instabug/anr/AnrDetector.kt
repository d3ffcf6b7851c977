package com.instabug.anr

import android.content.Context
import com.instabug.anr.cache.AnrCache
import com.instabug.anr.model.AnrModel
import com.instabug.commons.LifecycleListener
import com.instabug.commons.logging.runOrReportError
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.models.CrashModel
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

/**
 * Reports the ANRs found: [start] sends each one kept in [AnrCache] as an incident of its type,
 * and drops it once the backend has it (or rate limits it).
 */
internal class AnrDetector : LifecycleListener {
    /**
     * Sends each cached ANR in turn, oldest row first; one that fails is reported and the others
     * are still sent.
     */
    fun start() = AnrCache.getAll().forEach(::send)

    private fun send(anr: AnrModel) = runCatching {
        val incident = CrashModel(anr.type, anr.errorJson, anr.state, anr)
        // With no network manager nothing is sent. crashId is read only after get() returns.
        CrashLocator.createNetworkManager()?.send(incident)?.get()
        // Without a crashId or a uuid the row stays cached, so a later start sends it again.
        if (incident.crashId != null) anr.metadata.uuid?.let(AnrCache::delete)
    }.runOrReportError("Couldn't send the ANR")

    override fun onInit(context: Context) {}
    override fun onStart(context: Context) {}
    override fun onWake() {}
    override fun onSleep() {}
    override fun onDestroy() {}
    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {}
}
