/*
 * Preference property whose backing store is the crash preferences file, looked up again on every
 * access.
 */
package com.instabug.commons.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class CrashPreferenceProperty<T>(key: String, value: T) : PreferencesProperty<T>(key, value) {
    override val pref: SharedPreferences?
        get() = CrashPreferences.getPreferences()
}
