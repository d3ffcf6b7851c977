package com.instabug

import android.app.Application
import com.instabug.library.Instabug
import com.instabug.library.settings.SettingsManager
import com.instabug.stubs.BackendStub
import org.robolectric.RuntimeEnvironment

/** Starts the SDK as the host app does, with the backend setting pointed at [backend]. */
fun startSdk(backend: BackendStub? = null): Application {
    // Done first, so a thread left stuck by an earlier test can't block this start.
    releaseDroppedPreferenceWrites()
    val app = RuntimeEnvironment.getApplication()
    SettingsManager.init(app)
    SettingsManager.getInstance()!!.setApiBaseUrl(backend?.baseUrl())
    Instabug.start(app)
    return app
}

/**
 * Robolectric drops the queued preference writes when a test ends, so a thread of the SDK that was
 * then waiting in SharedPreferences' apply() for one of them would wait for ever: it is let go.
 */
private fun releaseDroppedPreferenceWrites() {
    Thread.getAllStackTraces().forEach { (thread, stack) ->
        if (thread.state == Thread.State.WAITING && stack.any { it.className == "android.app.QueuedWork" }) thread.interrupt()
    }
}

/** Waits up to five seconds for [condition]. */
fun eventually(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        // check throws IllegalStateException after five seconds. Polling every 20 ms gives up to
        // 250 tries.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
