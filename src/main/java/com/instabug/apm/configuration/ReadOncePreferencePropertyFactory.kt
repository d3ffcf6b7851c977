package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.library.internal.sharedpreferences.PreferencesProperty
import kotlin.reflect.KProperty

/**
 * Creates values read from [sharedPreferences] once, when they are created: what is written later
 * is kept for the next run.
 */
internal class ReadOncePreferencePropertyFactory(
    private val sharedPreferences: SharedPreferences,
) : PreferencePropertyFactory {
    override fun <T> create(key: String, default: T): PreferencesProperty<T> =
        object : PreferencesProperty<T>(key, default) {
            override val pref: SharedPreferences get() = sharedPreferences
            // Read once when the delegate is created; setValue is inherited, so writes still reach
            // the preferences but never change this value.
            private val firstValue: T = super.getValue(null, ::firstValue)

            override fun getValue(thisRef: Any?, property: KProperty<*>): T = firstValue
        }
}
