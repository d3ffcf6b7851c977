/*
 * Hands out SharedPreferencesProperty objects, each tied to the single SharedPreferences instance
 * passed to the constructor, plus the key and default value given at each call.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty

/**
 * Creates SharedPreferences-backed properties.
 */
internal class PreferencesPropertyFactory(
    private val sharedPreferences: SharedPreferences,
) : PreferencePropertyFactory {
    override fun <T> create(key: String, default: T): PreferencesProperty<T> =
        SharedPreferencesProperty(sharedPreferences, key, default)
}
