package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A value kept in [preference] under [key] in a form of its own, read and written through
 * [readWriteStrategy]; [default] is read while there are no preferences yet.
 */
abstract class ReadWriteStrategyPreferenceProperty<T>(
    private val key: String,
    private val default: T,
    private val readWriteStrategy: ReadWriteStrategy<T>
) : ReadWriteProperty<Any?, T> {
    /**
     * Null while there are no preferences yet: reads give the default and writes are dropped. A
     * null read through the strategy also becomes the default.
     */
    abstract val preference: SharedPreferences?

    override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        preference?.let { readWriteStrategy.get(it, key, default) } ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = preference?.edit() ?: return
        // The strategy only fills the editor; the write happens here.
        readWriteStrategy.put(editor, key, value).apply()
    }

    /** Turns the stored form of a value into the value and back. */
    interface ReadWriteStrategy<T> {
        /**
         * defaultValue is what the strategy gives back for a key with nothing stored.
         */
        fun get(preferences: SharedPreferences, key: String, defaultValue: T): T
        fun put(editor: SharedPreferences.Editor, key: String, value: T): SharedPreferences.Editor
    }
}
