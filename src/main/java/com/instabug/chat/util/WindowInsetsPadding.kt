/*
 * Pads a view by the window insets on the chosen sides, added to the padding the view had when the
 * extension was called. The short overload uses the default mask of IME, system bars and display
 * cutout. The listener also reports the applied insets through onApplied and consumes them.
 */
package com.instabug.chat.util

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * getInsets with this combined mask gives, for each side, the largest inset among these types.
 */
private val insetTypes = WindowInsetsCompat.Type.ime() or
        WindowInsetsCompat.Type.systemBars() or
        WindowInsetsCompat.Type.displayCutout()

@JvmOverloads
internal fun View.applyInsetsPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    onApplied: ((Insets) -> Unit)? = null,
) {
    applyInsetsPadding(left, top, right, bottom, insetTypes, onApplied)
}

@JvmOverloads
internal fun View.applyInsetsPadding(
    left: Boolean,
    top: Boolean,
    right: Boolean,
    bottom: Boolean,
    insetType: Int,
    onApplied: ((Insets) -> Unit)? = null,
) {
    // These values are captured once, so repeated inset dispatches do not stack: paddingTop 8 with
    // a 24 inset gives 32 on every pass, not 56 on the second.
    val initialPaddingLeft = paddingLeft
    val initialPaddingTop = paddingTop
    val initialPaddingRight = paddingRight
    val initialPaddingBottom = paddingBottom

    // This replaces any listener set earlier on the view, so only the most recent call takes
    // effect.
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, windowInsets ->
        val insets = windowInsets.getInsets(insetType)
        v.setPadding(
            initialPaddingLeft.computePadding(left, insets.left),
            initialPaddingTop.computePadding(top, insets.top),
            initialPaddingRight.computePadding(right, insets.right),
            initialPaddingBottom.computePadding(bottom, insets.bottom)
        )

        onApplied?.invoke(insets)
        // Returning CONSUMED stops the insets from reaching child views, so children do not add
        // the same padding again.
        return@setOnApplyWindowInsetsListener WindowInsetsCompat.CONSUMED
    }
}

/**
 * Negative insets are clamped to zero: 10.computePadding(true, 20) is 30, 10.computePadding(true,
 * -5) is 10, and 10.computePadding(false, 20) is 10.
 */
internal fun Int.computePadding(applyInset: Boolean, inset: Int): Int {
    return this + (if (applyInset) inset.coerceAtLeast(0) else 0)
}
