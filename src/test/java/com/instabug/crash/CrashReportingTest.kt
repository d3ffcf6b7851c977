/*
 * End-to-end Robolectric tests of crash reporting against a BackendStub. Each test starts the SDK
 * through startWithFeatures with a chosen features response. It then crashes a thread or reports a
 * non-fatal and reads the JSON bodies posted to /crashes. The features response is used to turn
 * reporting off, to turn the metadata callback off, or to drop non-fatals that match ignore rules.
 * The callback is cleared after each test, before the backend is closed.
 */
package com.instabug.crash

import com.instabug.crash.configurations.CrashConfigurationsImpl
import com.instabug.crash.models.CrashMetadata
import com.instabug.eventually
import com.instabug.library.util.threading.PoolProvider
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
    private val backend = BackendStub()

    @After
    fun stop() {
        // The callback is cleared so that one test's callback cannot outlive it.
        CrashReporting.setOnCrashSentCallback(null)
        backend.close()
    }

    /**
     * This throws on a new thread and joins it, so the uncaught exception handler has already run
     * when the call returns.
     */
    private fun crash(throwable: Throwable) = thread { throw throwable }.join()

    /**
     * An empty task is submitted to the single-thread CRASH queue and awaited, so every send
     * queued before it has finished.
     */
    private fun idleSending() = PoolProvider.getNetworkingSingleThreadExecutorService("CRASH").submit {}.get()

    private fun sent() = backend.received("/crashes").map { JSONObject(it.body) }

    @Test
    fun `an uncaught exception is sent and the app's callback hears of it`() {
        // The reply's id becomes the first field of the metadata.
        backend.respond("/crashes", 200, """{"id":"c-1"}""")
        startWithFeatures(backend, "{}")
        val metadata = mutableListOf<CrashMetadata>()
        CrashReporting.setOnCrashSentCallback { metadata.add(it) }

        crash(IllegalStateException("boom"))

        // There is no wait here: the test expects the crash to be posted by the time crash()
        // returns.
        val body = sent().single()
        assertEquals("FatalCrash", body.getString("type"))
        assertEquals("background", body.getString("app_status"))
        assertEquals("java.lang.IllegalStateException", body.getJSONObject("error").getString("name"))
        // The callback may fire after sending, so the test polls for it.
        eventually { metadata.isNotEmpty() }
        assertEquals(
            CrashMetadata("c-1", "java.lang.IllegalStateException", "Crash", "boom", null, false),
            metadata.single()
        )
    }

    @Test
    fun `the features response switches crash reporting off and the switch is kept`() {
        startWithFeatures(backend, """{"crashes":{"enabled":false,"non_fatals":false}}""")

        // A fresh configurations object reads the stored values, which shows that the switch was
        // kept.
        val stored = CrashConfigurationsImpl()
        assertFalse(stored.isCrashReportingAvailable)
        assertFalse(stored.isNonFatalReportingAvailable)
        crash(IllegalStateException("boom"))
        CrashReporting.report(IOException("lost"))
        // Once the CRASH queue is idle, any non-fatal that was going to be sent would already be
        // in the backend.
        idleSending()
        assertTrue(sent().isEmpty())
    }

    @Test
    fun `the features response switches the app's callback off while crashes are still sent`() {
        startWithFeatures(backend, """{"crashes":{"metadata_callback":false}}""")
        val metadata = mutableListOf<CrashMetadata>()
        CrashReporting.setOnCrashSentCallback { metadata.add(it) }

        crash(IllegalStateException("boom"))

        assertEquals(1, sent().size)
        // The test waits 300 ms to give a late callback time to arrive before checking that none
        // did.
        Thread.sleep(300)
        assertTrue(metadata.isEmpty())
    }

    @Test
    fun `a non-fatal that matches an ignore rule of the features response is dropped`() {
        // The first rule needs both the exception name and the message regex to match. The second
        // rule matches only a stack trace that contains its text.
        startWithFeatures(
            backend,
            """{"crashes":{"ignored_non_fatals":[
                {"exception_name":"java.lang.IllegalStateException","message":"token (expired|revoked)"},
                {"original":"no such frame"}]}}"""
        )

        // Both the name and the regex match here, so this report is dropped. The next report fails
        // the regex and the one after fails the name, so both of those are sent, in order.
        CrashReporting.report(IllegalStateException("the token revoked at noon"))
        CrashReporting.report(IllegalStateException("the session ended"))
        CrashReporting.report(IOException("the token expired"))

        idleSending()
        // Each entry pairs the type with the message, in the order received.
        val errors = sent().map { it.getString("type") to it.getJSONObject("error").getString("message") }
        assertEquals(
            listOf("NonFatalCrash" to "the session ended", "NonFatalCrash" to "the token expired"),
            errors
        )
    }
}
