package com.instabug.commons.utils

import android.os.Build
import com.instabug.library.Instabug

internal object CommonsUtils {
    @JvmStatic
    fun isEnabled(): Boolean = Instabug.isEnabled()

    /** The platform records why the app's processes exited (Android 11 and later). */
    @JvmStatic
    fun isSupported(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
}
