/*
 * Declares a preferences-backed property whose storage is always the bug-reporting
 * SharedPreferences fetched from BugPreferences on each access.
 */
package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

internal class BugPreferenceProperty<T>(key: String, default: T) :
    PreferencesProperty<T>(key, default) {
    override val pref: SharedPreferences?
        get() = BugPreferences.getSharedPreferences()
}
