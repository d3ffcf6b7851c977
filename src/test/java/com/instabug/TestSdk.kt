package com.instabug

import android.app.Application
import com.instabug.library.Instabug
import com.instabug.library.settings.SettingsManager
import com.instabug.stubs.BackendStub
import org.robolectric.RuntimeEnvironment

/** Starts the SDK as the host app does, with the backend setting pointed at [backend]. */
fun startSdk(backend: BackendStub? = null): Application {
    val app = RuntimeEnvironment.getApplication()
    SettingsManager.init(app)
    SettingsManager.getInstance()!!.setApiBaseUrl(backend?.baseUrl())
    Instabug.start(app)
    return app
}

/** Waits up to five seconds for [condition]. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
