/*
 * Backs a Kotlin delegated property with SharedPreferences, choosing the typed getter from the
 * runtime type of the default and the typed putter from the runtime type of the value. Subclasses
 * supply pref; while it is null, reads give the default and writes are dropped.
 */
package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value kept in [pref] under [key]; [default] is read while nothing is stored or while there
 * are no preferences yet.
 */
abstract class PreferencesProperty<T>(val key: String, val default: T) : ReadWriteProperty<Any?, T> {
    abstract val pref: SharedPreferences?

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        val prefs = pref ?: return default
        // A missing key returns default without reading the store, so a default of any type is
        // handed back as it is.
        if (!prefs.contains(key)) return default
        // A null default falls to the else branch and is read as a String, so a nullable property
        // is handled as text.
        return when (default) {
            is Boolean -> prefs.getBoolean(key, default)
            is Int -> prefs.getInt(key, default)
            is Long -> prefs.getLong(key, default)
            is Float -> prefs.getFloat(key, default)
            is Set<*> -> prefs.getStringSet(key, default as Set<String>)
            else -> prefs.getString(key, default as String?)
        } as T
    }

    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = pref?.edit() ?: return
        when (value) {
            // Writing null removes the key, so the next read returns default again.
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            is Set<*> -> editor.putStringSet(key, value as Set<String>)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    /** Removes the stored value, so [default] is read again. */
    fun clear() {
        pref?.edit()?.remove(key)?.apply()
    }
}
