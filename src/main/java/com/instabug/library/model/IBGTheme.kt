package com.instabug.library.model

import android.graphics.Typeface

/**
 * The host app's look for the SDK's screens: fonts and their styles, text and background colours.
 * A colour of 0 is unset, and the screen's default stays.
 */
class IBGTheme(
    val primaryTextFont: Typeface? = null,
    val primaryTextStyle: Int = Typeface.NORMAL,
    val primaryTextColor: Int = 0,
    val secondaryTextFont: Typeface? = null,
    val secondaryTextStyle: Int = Typeface.NORMAL,
    val secondaryTextColor: Int = 0,
    val ctaTextFont: Typeface? = null,
    val ctaTextStyle: Int = Typeface.NORMAL,
    val backgroundColor: Int = 0,
)
