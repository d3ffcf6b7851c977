package com.instabug.apm.util

import android.util.DisplayMetrics

/**
 * Example: 540×960 on a 1080×1920 display gives 0.25. Views larger than the screen exceed 1.
 */
object ViewSizeUtils {
    /** The share of the screen that a view of [width] by [height] pixels covers (1 for all of it). */
    @JvmStatic
    fun sizeCategory(width: Double, height: Double, displayMetrics: DisplayMetrics): Double =
        width * height / (displayMetrics.widthPixels.toDouble() * displayMetrics.heightPixels)
}
