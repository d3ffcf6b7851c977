package com.instabug.apm.preferences

import android.content.SharedPreferences
import com.instabug.apm.di.ApmDependencies
import com.instabug.library.internal.servicelocator.CoreServiceLocator
import com.instabug.library.util.nullRetryLazy

/**
 * When no context is available yet, the null is not cached, so a later call tries again.
 */
private val sharedPreferencesLazy = nullRetryLazy(ApmDependencies::class.java) {
    ApmDependencies.getContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(
            it, "instabug_apm"
        )
    }
}

fun getSharedPreferences(): SharedPreferences? = sharedPreferencesLazy.value
