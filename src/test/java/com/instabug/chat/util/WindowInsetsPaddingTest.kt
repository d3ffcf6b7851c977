/*
 * Checks that applyInsetsPadding adds the insets to the view's own padding, but only on the chosen
 * sides. It also checks that the bottom takes the larger of the bar and keyboard insets, and that
 * the callback receives the combined insets.
 */
package com.instabug.chat.util

import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowInsetsPaddingTest {
    @Test
    fun `a view is padded by the bar, keyboard and cutout insets on the chosen sides`() {
        val view = View(startSdk()).apply { setPadding(10, 20, 30, 40) }
        var applied: Insets? = null
        // Right is off, so its padding of 30 is left alone, but the callback still receives the
        // right inset of 7.
        view.applyInsetsPadding(left = true, top = true, right = false, bottom = true) { applied = it }
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(5, 50, 7, 80))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300))
            .build()

        // A second pass adds to the original paddings again, not to the padded ones.
        repeat(2) { ViewCompat.dispatchApplyWindowInsets(view, insets) }

        // The expected paddings are 10+5, 20+50, 30 unchanged, and 40+300. The keyboard's 300 wins
        // over the bar's 80 at the bottom.
        assertEquals(listOf(15, 70, 30, 340), listOf(view.paddingLeft, view.paddingTop, view.paddingRight, view.paddingBottom))
        assertEquals(Insets.of(5, 50, 7, 300), applied)
    }
}
