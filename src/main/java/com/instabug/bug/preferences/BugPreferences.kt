/*
 * Holds the SharedPreferences named "instabug_bug_reporting", opened lazily from the application
 * context through the core service locator. Properties created here read that store through
 * getSharedPreferences, and reset swaps in a fresh lazy holder.
 */
package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

internal object BugPreferences {

    private fun appPreferencesLazy() = nullRetryLazy {
        // With no application context available the block yields null, and getSharedPreferences
        // returns null.
        Instabug.getApplicationContext()?.let {
            CoreServiceLocator.getInstabugSharedPreferences(
                it,
                "instabug_bug_reporting"
            )
        }
    }

    /**
     * Marked volatile so that a holder replaced by reset on one thread is seen by reads on other
     * threads.
     */
    @Volatile
    private var preferencesLazy = appPreferencesLazy()

    fun getSharedPreferences(): SharedPreferences? {
        return preferencesLazy.value
    }

    /** Called by each start: the next read opens the preferences of the app the SDK now runs in. */
    fun reset() {
        preferencesLazy = appPreferencesLazy()
    }

    fun <T> createProperty(keyValue: Pair<String, T>): BugPreferenceProperty<T> {
        return BugPreferenceProperty(keyValue.first, keyValue.second)
    }
}
