package com.instabug.bug.preferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

internal object BugPreferences {

    /**
     * A null result is not kept, so a later access retries once the application context exists.
     */
    private val preferencesLazy = nullRetryLazy {
        Instabug.getApplicationContext()?.let {
            CoreServiceLocator.getInstabugSharedPreferences(
                it,
                "instabug_bug_reporting"
            )
        }
    }

    fun getSharedPreferences(): SharedPreferences? {
        return preferencesLazy.value
    }

    /**
     * The pair's first value is the preference key and its second the default returned when
     * nothing is stored.
     */
    fun <T> createProperty(keyValue: Pair<String, T>): BugPreferenceProperty<T> {
        return BugPreferenceProperty(keyValue.first, keyValue.second)
    }
}
