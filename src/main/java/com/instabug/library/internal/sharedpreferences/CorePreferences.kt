package com.instabug.library.internal.sharedpreferences

import android.content.SharedPreferences
import com.instabug.library.Instabug
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/**
 * All core values share this one preferences file.
 */
private const val CORE_PREFERENCES = "instabug"

/** A value kept in the core preferences; [spec] is its key and its default. */
fun <T> corePref(spec: Pair<String, T>): PreferencesProperty<T> =
    object : PreferencesProperty<T>(spec.first, spec.second) {
        // Resolved on each access, and null until the SDK has an application context.
        override val pref: SharedPreferences?
            get() = Instabug.getApplicationContext()?.let {
                CoreServiceLocator.getInstabugSharedPreferences(it, CORE_PREFERENCES)
            }
    }
