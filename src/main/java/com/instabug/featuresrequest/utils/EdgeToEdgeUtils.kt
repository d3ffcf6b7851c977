package com.instabug.featuresrequest.utils

import android.view.View
import com.instabug.chat.util.applyInsetsPadding

/** Keeps a screen's content clear of the system bars, keyboard and cutout. */
object EdgeToEdgeUtils {
    /**
     * JvmStatic, so Java callers write EdgeToEdgeUtils.apply without INSTANCE.
     */
    @JvmStatic
    fun apply(view: View, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) =
        view.applyInsetsPadding(left, top, right, bottom)
}
