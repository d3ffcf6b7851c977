package com.instabug.commons.utils

import android.os.Build
import com.instabug.crash.di.CrashLocator
import com.instabug.library.Instabug

/**
 * Static entry points for Java callers.
 */
internal object CommonsUtils {
    /**
     * Mirrors the SDK's own enabled switch.
     */
    @JvmStatic
    fun isEnabled(): Boolean = Instabug.isEnabled()

    /** Whether the app's crashes are reported, so that the crash feature can tell them apart. */
    @JvmStatic
    fun isCrashesSupported(): Boolean = CrashLocator.getCrashConfigurations().isCrashReportingEnabled()

    /** The platform records why the app's processes exited (Android 11 and later). */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
