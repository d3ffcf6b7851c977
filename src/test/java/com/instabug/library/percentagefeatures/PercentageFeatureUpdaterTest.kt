/*
 * Tests percentage features. updateFeature draws a local value once and keeps it when later
 * backend values arrive. With a backend value of 1.0 the feature is enabled, and after 0.0 the
 * same draw stays but the feature is off. Malformed JSON yields a backend value of 0 and a
 * disabled feature.
 */
package com.instabug.library.percentagefeatures

import com.instabug.library.settings.SettingsManager
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PercentageFeatureUpdaterTest {
    @Test
    fun `the local draw is kept across backend values and decides the flag`() {
        startSdk()
        val settings = SettingsManager.getInstance()!!
        PercentageFeatureUpdater.updateFeature("feature", 1.0)
        val drawn = settings.getPercentageFeature("feature").sdkValue
        // The drawn value lies above 0 and at most 1.
        assertTrue(drawn > 0 && drawn <= 1.0)
        assertTrue(settings.isFeatureEnabled("feature"))

        PercentageFeatureUpdater.updateFeature("feature", 0.0)
        val stored = settings.getPercentageFeature("feature")
        // A delta of 0.0 demands that the second update keep the exact same draw.
        assertEquals(drawn, stored.sdkValue, 0.0)
        assertFalse(stored.isEnabled)
        assertFalse(settings.isFeatureEnabled("feature"))
    }

    @Test
    fun `malformed json reads as a disabled feature`() {
        val feature = PercentageFeature().apply { fromJson("not json") }
        assertEquals(0.0, feature.beValue, 0.0)
        assertFalse(feature.isEnabled)
    }
}
