package com.instabug.example

import com.instabug.library.Instabug
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host app's part, under Robolectric: its Application starts the SDK. */
@RunWith(RobolectricTestRunner::class)
class HostAppExample {
    @Test
    fun start() {
        val application = RuntimeEnvironment.getApplication()
        Instabug.start(application)
        // The context is read with ?. so the line still prints if getApplicationContext() returns
        // null.
        println("SDK started for ${Instabug.getApplicationContext()?.packageName}: enabled=${Instabug.isEnabled()}")
    }
}
