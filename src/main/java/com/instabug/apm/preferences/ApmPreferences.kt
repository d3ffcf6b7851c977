package com.instabug.apm.preferences

import android.content.SharedPreferences
import com.instabug.apm.di.ApmDependencies
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/**
 * The APM preferences of the app the SDK runs in now, or null while there is no context yet; read
 * anew on each call, so a start with another app moves them to it.
 */
fun getSharedPreferences(): SharedPreferences? =
    ApmDependencies.getContext()?.let {
        CoreServiceLocator.getInstabugSharedPreferences(
            it, "instabug_apm"
        )
    }
