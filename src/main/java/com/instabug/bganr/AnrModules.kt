package com.instabug.bganr

import android.annotation.SuppressLint
import android.content.Context
import com.instabug.anr.di.AnrDi
import com.instabug.commons.ExitInfoExtractor
import com.instabug.commons.caching.CrashesCacheDir
import com.instabug.commons.caching.FileCacheDirectory
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashLocator
import com.instabug.library.Instabug

/** The background ANRs' parts, each had from here. */
@SuppressLint("NewApi")
internal object AnrModules {
    /**
     * May be null. It is read again on every access, never kept.
     */
    val context: Context? get() = Instabug.getApplicationContext()

    /**
     * Built on first use, with the configurations the locators give at that moment; later changes
     * to the locators are not seen.
     */
    val bgAnrSettings: BgAnrSettingsSource by lazy {
        BgAnrSettings(CrashLocator.getCrashConfigurations(), AnrDi.configurations)
    }

    val featureSetHandler by lazy { FeatureSetHandler(BgAnrConfigHandler(bgAnrSettings), AnrDi.reproHandler) }

    /** The ANRs of each kind keep their files in the sessions' directories of the crashes cache. */
    val bgAnrCache: CrashesCacheDir get() = CommonsLocator.getCrashesCacheDir()
    /**
     * All three kinds share one cache directory, fetched anew from the locator on each access.
     */
    val fgAnrCache: CrashesCacheDir get() = bgAnrCache
    val uiAnrCache: CrashesCacheDir get() = bgAnrCache

    /** The running session's background ANR files. */
    val baseDirectory: FileCacheDirectory by lazy { BgAnrCacheDirectory(bgAnrCache) }

    val anrV2Migrator: AnrMigrator by lazy {
        AnrV2Migrator(bgAnrCache, ExitInfoExtractor(), CommonsLocator.getReproScreenshotsCacheDir(), bgAnrSettings)
    }

    val anrDetector get() = AnrDi.anrDetector

    val snapshotCaptor get() = CommonsLocator.getCaptorsRegistry()

    val sessionLinker get() = CommonsLocator.getSessionLinker()

    /** Hands the features response to each of the ANR parts that follow it. */
    class FeatureSetHandler(private vararg val listeners: ConfigurationsListener) {
        // Every listener gets the same response, in the order given to the constructor.
        fun onFeaturesFetched(response: String) = listeners.forEach { it.onResponse(response) }
    }
}
