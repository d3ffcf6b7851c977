package com.instabug.commons.utils

import com.instabug.crash.di.CrashLocator
import com.instabug.library.Instabug

internal object CommonsUtils {
    @JvmStatic
    fun isEnabled(): Boolean = Instabug.isEnabled()

    /** Whether the app's crashes are reported, so that the crash feature can tell them apart. */
    @JvmStatic
    fun isCrashesSupported(): Boolean = CrashLocator.getCrashConfigurations().isCrashReportingEnabled()
}
