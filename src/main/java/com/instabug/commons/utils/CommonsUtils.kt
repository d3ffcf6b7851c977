package com.instabug.commons.utils

import com.instabug.library.Instabug

internal object CommonsUtils {
    @JvmStatic
    fun isEnabled(): Boolean = Instabug.isEnabled()
}
