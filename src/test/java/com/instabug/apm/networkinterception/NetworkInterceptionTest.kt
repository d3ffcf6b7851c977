/*
 * Checks network interception under Robolectric in three areas. The first is the settings object
 * derived from the APM features. The second is W3C traceparent injection on URL connections. The
 * third is the chain of network log sanitizers, which ends in the app's listener. Tests start the
 * SDK against a BackendStub, and because the service locator is a shared object, stop() clears the
 * listener a test sets.
 */
package com.instabug.apm.networkinterception

import com.instabug.apm.apmFeatures
import com.instabug.apm.model.APMNetworkLog
import com.instabug.apm.networkinterception.di.NetworkInterceptionServiceLocator
import com.instabug.apm.networkinterception.external_network_trace.W3CTraceIdGenerator
import com.instabug.apm.networkinterception.utils.injectTraceHeader
import com.instabug.crash.startWithFeatures
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class NetworkInterceptionTest {
    private val backend = BackendStub()
    private val locator = NetworkInterceptionServiceLocator

    @After
    fun stop() {
        // The locator outlives the test instance, so a listener left here would run on every later
        // test's logs.
        locator.networkInterceptionRepository.setNetworkLogListener(null)
        backend.close()
    }

    /**
     * Runs the sanitizers in order, feeding each one's output to the next. Once one returns null,
     * the rest are skipped and the log is dropped.
     */
    private fun sanitize(log: APMNetworkLog) = locator.getNetworkLogSanitizers().fold(log as APMNetworkLog?) { it, sanitizer -> it?.let(sanitizer::sanitize) }

    @Test
    fun `the interception settings hold with APM on, and keep the app's switches and keywords until reset`() {
        startWithFeatures(backend, "{}")
        val settings = locator.getNetworkInterceptionSettings()!!
        // An empty features response leaves interception inactive.
        assertFalse(settings.isFeatureActive() || settings.isNonCpPlatform())

        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures()))
        assertTrue(settings.isFeatureActive() && settings.isNonCpPlatform() && settings.isCpNativeInterceptionActive())
        settings.setCpNativeInterceptionFeatureEnabled(false)
        settings.setKeywordSanitizationFeatureEnabled(false)
        settings.setIBGSanitizationKeywords(setOf("q"))
        // The app's switches turn the feature off as a whole, yet cross-platform interception
        // stays allowed, and the keywords persist into a fresh settings lookup.
        assertFalse(settings.isFeatureActive() || settings.isCpNativeInterceptionActive() || settings.isKeywordSanitizationActive())
        assertTrue(settings.isCpInterceptionAllowed())
        assertEquals(setOf("q"), locator.getNetworkInterceptionSettings()!!.getIBGSanitizationKeywords())

        // reset drops the app's switches and keywords and restores the default keyword list, which
        // holds "token".
        settings.reset()
        assertTrue(settings.isFeatureActive() && settings.isKeywordSanitizationActive())
        assertTrue("token" in settings.getIBGSanitizationKeywords())
    }

    @Test
    fun `a request is given a W3C traceparent header unless it carries its own`() {
        startWithFeatures(backend, apmFeatures(NETWORK_LOGS))
        val connection = URL(backend.baseUrl()).openConnection()
        injectTraceHeader(connection, locator.createNetworkLogWrapper())
        // The expected header is version 00, a 32-hex trace id, a 16-hex parent id starting with
        // the fixed prefix shown, and flag 01.
        assertTrue(Regex("00-([0-9a-f]{8}){4}-4942472d[0-9a-f]{8}-01").matches(connection.getRequestProperty("traceparent")))

        val own = URL(backend.baseUrl()).openConnection().apply { setRequestProperty("traceparent", "00-ab-cd-01") }
        injectTraceHeader(own, locator.createNetworkLogWrapper())
        // A request that already has a traceparent keeps its single value, and no second value is
        // added.
        assertEquals(listOf("00-ab-cd-01"), own.requestProperties["traceparent"])

        // Fixed generators show how values are written. The value -2 appears as fffffffe, its low
        // 32 bits in unsigned hex, and 0x65000000 appears as 65000000. The two values alternate
        // twice to fill the trace id.
        val negative = W3CTraceIdGenerator({ 0x65000000 }, { -2L }).invoke().fullyGeneratedId
        assertEquals("00-65000000fffffffe65000000fffffffe-4942472dfffffffe-01", negative)
    }

    @Test
    fun `with APM off a request is given no traceparent header`() {
        startWithFeatures(backend, """{"apm":{"enabled":false,$NETWORK_LOGS}}""")
        val connection = URL(backend.baseUrl()).openConnection()
        injectTraceHeader(connection, locator.createNetworkLogWrapper())
        // With APM switched off in the response, the connection is left untouched even though
        // network logs are enabled.
        assertNull(connection.getRequestProperty("traceparent"))
    }

    @Test
    fun `a network log loses the SDK's own query parameters, then the app's listener changes or drops it`() {
        startWithFeatures(backend, apmFeatures())
        locator.networkInterceptionRepository.setNetworkLogListener { snapshot ->
            when (snapshot.responseCode) {
                // A 200 response loses its Authorization header and gets body "[]" and code 201. A
                // 404 loses its URL. Any other code maps to null.
                200 -> snapshot.copy(requestHeaders = snapshot.requestHeaders!! - "Authorization", responseBody = "[]", responseCode = 201)
                404 -> snapshot.copy(url = null)
                else -> null
            }
        }
        fun log(url: String, code: Int) = APMNetworkLog().apply {
            this.url = url
            requestHeaders = """{"Authorization":"secret","Accept":"*/*"}"""
            responseBody = "{}"
            responseCode = code
        }

        // For the backend's own URL, token and Email are stripped while both q values stay, in
        // their order.
        val sanitized = sanitize(log("${backend.baseUrl()}/api?token=1&q=2&Email=3&q=4", 200))!!
        assertEquals("${backend.baseUrl()}/api?q=2&q=4", sanitized.url)
        // The expected headers go through JSONObject so the text matches the format the sanitizer
        // writes.
        assertEquals(JSONObject("""{"Accept":"*/*"}""").toString(), sanitized.requestHeaders)
        assertEquals("[]" to 201, sanitized.responseBody to sanitized.responseCode)
        assertTrue(sanitized.isModified)
        // A URL on another host keeps token=1, so in this test the stripping applies only to the
        // backend's URLs.
        assertEquals("http://example.com/?token=1", sanitize(log("http://example.com/?token=1", 200))!!.url)
        // A listener result with a null URL drops the log, just as a null result does for the 500
        // below.
        assertNull(sanitize(log("http://example.com/", 404)))
        assertNull(sanitize(log("http://example.com/", 500)))
    }

    private companion object {
        const val NETWORK_LOGS = """"network_logs":{"enabled":true}"""
    }
}
