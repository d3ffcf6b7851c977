/*
 * Strategy-backed preference property that reads and writes through the crash preferences file,
 * fetched from CrashPreferences on each access so that a reset takes effect.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.internal.sharedpreferences.WeakPreferencesProperty

internal class WeakCrashPreferenceProperty <T>(
    key: String,
    readWriteStrategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
) : WeakPreferencesProperty<T>(key, readWriteStrategy) {

    override val preference: SharedPreferences?
        get() = CrashPreferences.getPreferences()

}
