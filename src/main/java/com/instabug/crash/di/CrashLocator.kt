/*
 * Acts as one access point that builds and hands out the crash module's collaborators.
 * Configurations, settings, the non-fatals config and the detector list are created lazily on
 * first request and then shared, so every caller of those getters sees the same instance.
 * createConfigurations and createNetworkManager build a new object on each call instead. The
 * detectors registry and the repro screenshots directory are forwarded from CommonsLocator. The
 * non-fatals validator is the filter value captured when this object is initialized.
 */
package com.instabug.crash.di

import com.instabug.anr.AnrDetector
import com.instabug.bganr.BgAnrPlugin
import com.instabug.commons.DetectorsListenersRegistry
import com.instabug.commons.LifecycleListener
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.diagnostics.DiagnosticsHandler
import com.instabug.crash.CrashDetector
import com.instabug.crash.configurations.CrashConfigurations
import com.instabug.crash.configurations.CrashConfigurationsImpl
import com.instabug.crash.configurations.CrashConfigurationsListener
import com.instabug.crash.configurations.CrashSettingsConfiguration
import com.instabug.crash.configurations.CrashSettingsConfigurationImpl
import com.instabug.crash.configurations.NonFatalsConfig
import com.instabug.crash.network.CrashNetworkManager
import com.instabug.crash.network.NetworkInfoProvider
import com.instabug.crash.network.NetworkManager
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.IgnoreNonFatalsValidator
import com.instabug.crash.nonFatals.ignorenonfatalsvalidation.filter
import com.instabug.crash.settings.CrashSettings
import com.instabug.early_crash.EarlyCrashManager
import com.instabug.fatalhangs.FatalHangsFeature
import com.instabug.library.Instabug
import com.instabug.library.SpansCacheDirectory
import com.instabug.library.util.threading.PoolProvider
import com.instabug.terminations.TerminationsDetector

internal object CrashLocator {
    @JvmStatic
    fun createConfigurations(): ConfigurationsListener {
        return CrashConfigurationsListener()
    }

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build a single list,
     * with detectors in this order, that getDetectors then keeps returning.
     */
    private val detectorsLazy: Lazy<List<LifecycleListener>> = lazy {
        listOf(
            CrashDetector(),
            EarlyCrashManager(),
            AnrDetector(),
            FatalHangsFeature(),
            TerminationsDetector(),
            BgAnrPlugin(),
            DiagnosticsHandler()
        )
    }

    /**
     * Sharing one instance matters because its crash handler flag is held only in memory, so a
     * value set through one caller is seen by all others.
     */
    private val crashConfigurationsLazy = lazy {
        CrashConfigurationsImpl()
    }

    @JvmStatic
    fun getCrashConfigurations(): CrashConfigurations = crashConfigurationsLazy.value

    @JvmStatic
    fun getDetectorsListenersRegistry(): DetectorsListenersRegistry {
        return CommonsLocator.getDetectorsListenersRegistry()
    }

    private val settingsLazy = lazy<CrashSettingsConfiguration> {
        CrashSettingsConfigurationImpl()
    }

    private val nonFatalsConfigLazy = lazy { NonFatalsConfig() }

    /**
     * This is read once when CrashLocator initializes, so getNonFatalsValidator keeps returning
     * that same value.
     */
    private val nonFatalsValidator: IgnoreNonFatalsValidator = filter

    @JvmStatic
    fun getNonFatalsValidator(): IgnoreNonFatalsValidator = nonFatalsValidator

    @JvmStatic
    fun createNetworkManager(): NetworkManager? {
        // Returns null when no application context is available, so callers must handle a missing
        // manager. Otherwise each call creates a new CrashNetworkManager with the executor
        // obtained for the CRASH name.
        return Instabug.getApplicationContext()?.let { context ->
            CrashNetworkManager(
                PoolProvider.getNetworkingSingleThreadExecutorService("CRASH"),
                context,
                NetworkInfoProvider.getInstance(),
                CrashSettings.getInstance()
            )
        }
    }

    @JvmStatic
    fun getSettings() = settingsLazy.value

    fun getNonFatalsConfig(): NonFatalsConfig = nonFatalsConfigLazy.value

    @JvmStatic
    fun getDetectors(): List<LifecycleListener> = detectorsLazy.value

    @JvmStatic
    fun getReproScreenshotsCacheDir(): SpansCacheDirectory {
        return CommonsLocator.getReproScreenshotsCacheDir()
    }
}
