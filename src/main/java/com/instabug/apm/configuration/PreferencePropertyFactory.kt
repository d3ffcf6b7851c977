package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

/** Creates values kept in preferences, used as `var x by factory.create(key, default)`. */
interface PreferencePropertyFactory {
    /**
     * Each call creates a new delegate for the given key.
     */
    fun <T> create(key: String, default: T): PreferencesProperty<T>
}

/** A value kept under [key] in the given [sharedPreferences]. */
internal class SharedPreferencesProperty<T>(
    private val sharedPreferences: SharedPreferences,
    key: String,
    default: T,
) : PreferencesProperty<T>(key, default) {
    /**
     * Fixed at construction; the property never looks the preferences up again.
     */
    override val pref: SharedPreferences get() = sharedPreferences
}
