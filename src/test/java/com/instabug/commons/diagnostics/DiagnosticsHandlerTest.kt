/*
 * Robolectric tests of DiagnosticsHandler. Each test records process exits in the shadow
 * ActivityManager and calls the handler's onStart, then checks what the BackendStub received on
 * /diagnostics. The SDK is started with a features response that turns exit_info on or off. The
 * backend is closed after each test.
 */
package com.instabug.commons.diagnostics

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class DiagnosticsHandlerTest {
    /**
     * A fresh stub is created for each test and closed in stop.
     */
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    /** The app exits as [reasons] say while the SDK runs, and the SDK starts again. */
    private fun exitAndRestart(features: String, vararg reasons: Int) {
        // startWithFeatures waits until the features are applied and the detectors are idle, and
        // only then are the exits added.
        val app = startWithFeatures(backend, features)
        val activityManager = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Each exit is stamped 1 ms after the one before it, which fixes their order: here the ANR
        // comes first and the user-requested exit after.
        reasons.forEachIndexed { i, reason ->
            activityManager.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(System.currentTimeMillis() + i)
                    .setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND).build()
            )
        }
        // single() fails unless exactly one detector is a DiagnosticsHandler. Calling its onStart
        // directly plays the part of the restart.
        CrashLocator.getDetectors().filterIsInstance<DiagnosticsHandler>().single().onStart(app)
    }

    @Test
    fun `the app's exits since the last start are reported while exit_info is on`() {
        exitAndRestart(
            """{"crashes":{"exit_info":{"enabled":true}}}""",
            ApplicationExitInfo.REASON_ANR, ApplicationExitInfo.REASON_USER_REQUESTED
        )

        // Sending is asynchronous, so the test polls until something arrives. It then waits 200 ms
        // more so that any further event would be caught by single().
        eventually { backend.received("/diagnostics").isNotEmpty() }
        Thread.sleep(200)
        // single() fails if the user-requested exit was also sent, so only the ANR is expected.
        val event = JSONObject(backend.received("/diagnostics").single().body)
        assertEquals(ApplicationExitInfo.REASON_ANR, event.getInt("reason"))
        assertEquals(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND, event.getInt("importance"))
    }

    @Test
    fun `nothing is reported once exit_info is off`() {
        exitAndRestart("""{"crashes":{"exit_info":{"enabled":false}}}""", ApplicationExitInfo.REASON_CRASH)

        // There is nothing to wait for, so a fixed 300 ms gives any sending time to happen before
        // the test checks that none did.
        Thread.sleep(300)
        assertTrue(backend.received("/diagnostics").isEmpty())
    }
}
