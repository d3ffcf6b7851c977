/*
 * Holds the lazily opened crash shared preferences file and builds plain and strategy-backed
 * properties that read and write it.
 */
package com.instabug.commons.preferences

import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.internal.sharedpreferences.ReadWriteStrategyPreferenceProperty
import com.instabug.library.util.nullRetryLazy

internal object CrashPreferences {

    private const val PREFS_NAME = "instabug_crash"

    private fun appPreferencesLazy() = nullRetryLazy {
        // Opening needs the application context; without one, the value is null.
        Instabug.getApplicationContext()?.let { context ->
            CoreServiceLocator.getInstabugSharedPreferences(context, PREFS_NAME)
        }
    }

    /**
     * Volatile, so a reset on one thread is seen by readers on other threads.
     */
    @Volatile
    private var preferencesLazy = appPreferencesLazy()

    fun getPreferences() = preferencesLazy.value

    /** Called by each start: the next read opens the preferences of the app the SDK now runs in. */
    fun reset() {
        preferencesLazy = appPreferencesLazy()
    }

    /**
     * The pair's first element becomes the key and its second the default value.
     */
    fun <T : Any?> Pair<String, T>.asPreferenceProperty(): CrashPreferenceProperty<T> {
        return CrashPreferenceProperty(first, second)
    }

    fun <T> createPreferenceProperty(keyDefault: Pair<String, T>) = keyDefault.asPreferenceProperty()

    fun <T> createWeakPreferenceProperty(
        key: String,
        readWriteStrategy: ReadWriteStrategyPreferenceProperty.ReadWriteStrategy<T>
    ): WeakCrashPreferenceProperty<T> {
        return WeakCrashPreferenceProperty(key, readWriteStrategy)
    }

}
