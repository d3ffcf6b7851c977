package com.instabug.commons.di

import android.content.Context
import com.instabug.commons.DetectorsListenersRegistry
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.session.SessionLinker
import com.instabug.commons.snapshot.CaptorsRegistry
import com.instabug.commons.threading.ThreadingLimitsProvider
import com.instabug.crash.OnCrashSentCallback
import com.instabug.library.Instabug
import com.instabug.library.WatchableSpansCacheDirectory
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.visualusersteps.ReproCapturingProxy
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/** The parts that the crash-family features share; each is had through its getter. */
internal object CommonsLocator {
    /** The app's hook for sent crash reports. */
    @Volatile
    var userCrashMetadataCallback: OnCrashSentCallback? = null

    /**
     * lazy is synchronized by default, so each shared part is created once even when threads race
     * to get it.
     */
    private val coreSchedulerLazy = lazy { Executors.newSingleThreadScheduledExecutor() }

    /** One thread for the features' own work, in the order it is handed in. */
    @JvmStatic
    fun getCoreScheduler(): ScheduledExecutorService = coreSchedulerLazy.value

    private val reproProxyLazy = lazy { ReproCapturingProxy() }
    private val detectorsListenersRegistryLazy = lazy { DetectorsListenersRegistry() }
    /**
     * The root is looked up on each access, so a context that arrives later is still picked up;
     * before then the directory is null. Repro screenshot directories work the same way.
     */
    private val crashesCacheDirLazy = lazy { CrashesCacheDir { internalDirectory("crashes") } }
    private val captorsRegistryLazy = lazy { CaptorsRegistry() }
    private val sessionLinkerLazy = lazy { SessionLinker() }

    /** A directory in the SDK's files of the app it runs in, if any. */
    private fun internalDirectory(name: String): File? =
        Instabug.getApplicationContext()?.let { File(DiskUtils.getInstabugInternalDirectory(it), name) }

    @JvmStatic
    fun getReproProxy(): ReproCapturingProxy = reproProxyLazy.value

    @JvmStatic
    fun getDetectorsListenersRegistry(): DetectorsListenersRegistry = detectorsListenersRegistryLazy.value

    /**
     * Unlike the others, this returns a new provider on each call.
     */
    @JvmStatic
    fun getThreadingLimitsProvider() = ThreadingLimitsProvider()

    @JvmStatic
    fun getCrashesCacheDir(): CrashesCacheDir = crashesCacheDirLazy.value

    @JvmStatic
    fun getCaptorsRegistry(): CaptorsRegistry = captorsRegistryLazy.value

    @JvmStatic
    fun getSessionLinker(): SessionLinker = sessionLinkerLazy.value

    /** The app's context, once the SDK has started. */
    @JvmStatic
    fun getAppCtx(): Context = Instabug.getApplicationContext()!!

    /** The repro screenshots of each session, in a directory named after it. */
    @JvmStatic
    fun getReproScreenshotsCacheDir(): WatchableSpansCacheDirectory =
        WatchableSpansCacheDirectory { sessionId -> internalDirectory("repro-screenshots")?.let { File(it, sessionId) } }
}
