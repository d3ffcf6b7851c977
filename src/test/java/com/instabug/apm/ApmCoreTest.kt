/*
 * Robolectric tests that start the SDK against a stubbed backend with chosen APM feature
 * responses, then check APM's stores and trackers directly. They cover experiments cached per
 * session, fragment spans under a request limit with their counters, clearing of session counts by
 * area, launch types taken from activity callbacks, and cross-platform feature checks. Counters
 * are read straight from the apm_session_meta_data row of the running APM session.
 */
package com.instabug.apm

import android.app.Activity
import com.instabug.apm.configuration.cp.APMFeature
import com.instabug.apm.configuration.cp.FeatureAvailability
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.fragment.model.FragmentSpans
import com.instabug.apm.fragment.model.FragmentSpansEvent
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.apm.webview.di.WebViewTraceServiceLocator
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ApmCoreTest {
    /**
     * Each test gets a fresh backend stub, which is closed after it.
     */
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    /**
     * The running APM session's id; the !! fails the test at once if APM started no session.
     */
    private fun sessionId() = ApmDependencies.getSessionHandler().currentSessionId!!

    @Test
    fun `experiments are kept per session, replaced and cleared`() {
        startWithFeatures(backend, apmFeatures())
        val cache = ApmDependencies.getExperimentCacheHandler()!!
        cache.saveExperiments(listOf("a", "b"), sessionId())
        assertEquals(listOf("a", "b"), cache.getExperiments(sessionId()))
        // Saving again for the same session replaces the list rather than adding to it: a, b
        // followed by c reads back as c alone.
        cache.saveExperiments(listOf("c"), sessionId())
        assertEquals(listOf("c"), cache.getExperiments(sessionId()))
        cache.clear()
        assertTrue(cache.getExperiments(sessionId()).isEmpty())
    }

    @Test
    fun `fragment spans are stored with their events within the session limit, and counted`() {
        startWithFeatures(backend, apmFeatures(""""fragment_spans":{"enabled":true,"limit_per_request":2}"""))
        val handler = ApmDependencies.getFragmentSpansHandler()!!
        // With limit_per_request 2 and four spans, every add still returns true, but only the last
        // two, pay and done, are kept. The counters then read 4 in total and 2 dropped.
        listOf("home", "cart", "pay", "done").forEach {
            assertTrue(handler.addFragmentSpans(FragmentSpans(it, sessionId(), mutableListOf(FragmentSpansEvent("onCreate", 10, 5)))))
        }
        val spans = handler.getSessionFragmentSpans(sessionId())
        assertEquals(listOf("pay", "done"), spans.map { it.name })
        assertEquals("onCreate", spans.first().events.single().name)
        assertEquals(listOf(4, 2), counts("fragment_spans_total_count", "fragment_spans_dropped_count"))

        handler.clearAll()
        assertTrue(handler.getSessionFragmentSpans(sessionId()).isEmpty())
    }

    @Test
    fun `fragment spans are not kept while the feature is off`() {
        startWithFeatures(backend, apmFeatures())
        // apmFeatures with no parts leaves fragment_spans out of the response, so the add is
        // refused and returns false.
        assertFalse(ApmDependencies.getFragmentSpansHandler()!!.addFragmentSpans(FragmentSpans("home", sessionId())))
    }

    @Test
    fun `each area's clear zeroes only its own session counts`() {
        val composables = """"composables":{"enabled":true}"""
        startWithFeatures(backend, apmFeatures(composables, """"ui_traces":{"enabled":true}"""))
        ApmDependencies.getSessionMetaDataCacheHandler()!!.run {
            addToComposeSpansTotalCount(sessionId(), 4)
            addToDroppedUiTracesCount(sessionId(), 1)
            incrementWebViewTracesCount(sessionId(), 2)
            incrementFragmentSpansTotalCount(sessionId(), 3)
        }
        val columns = arrayOf("compose_spans_total_count", "ui_traces_dropped_count", "web_view_traces_total_count", "fragment_spans_total_count")
        // Clearing fragment spans zeroes only their own column: 4, 1, 2, 3 becomes 4, 1, 2, 0.
        ApmDependencies.getFragmentSpansHandler()!!.clearAll()
        assertEquals(listOf(4, 1, 2, 0), counts(*columns))

        // UI traces and web views switched off.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures(composables)))
        (UiTraceServiceLocator.getUiTracesExecutor() as ExecutorService).submit(Callable {}).get()
        // Waiting on an empty task on the UI traces and web view executors lets the work already
        // queued there by the features event run before the counts are read. UI traces and web
        // views are now off, so 4, 1, 2, 0 becomes 4, 0, 0, 0, and the composables count, still
        // on, keeps its 4.
        WebViewTraceServiceLocator.getExecutor().submit(Callable {}).get()
        assertEquals(listOf(4, 0, 0, 0), counts(*columns))
    }

    /**
     * Queries only the named columns, so getInt at index i reads the i-th name passed and the
     * result lines up with the arguments.
     */
    private fun counts(vararg columns: String) = DatabaseManager.getInstance().openDatabase()
        .query("apm_session_meta_data", columns, "session_id = ?", arrayOf(sessionId()), null, null, null)
        .use { cursor -> cursor.moveToFirst(); columns.indices.map(cursor::getInt) }

    @Test
    fun `cold, hot and warm launches are timed from the activity callbacks`() {
        startWithFeatures(backend, apmFeatures())
        // The first activity's setup gives a cold launch, and its restart after stop gives a hot
        // launch. A new activity started after the first is destroyed gives a warm launch, so
        // three launches are recorded in that order.
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        first.restart()
        first.pause().stop().destroy()
        Robolectric.buildActivity(Activity::class.java).setup().pause().stop()

        val launches = ApmDependencies.getAppLaunchTracker()!!.launches
        assertEquals(listOf("cold", "hot", "warm"), launches.map { it.type })
        val cold = launches.first()
        assertEquals(Activity::class.java.name, cold.screenName)
        assertTrue(cold.duration >= 0 && cold.startTime > 0)
        assertTrue(cold.params.keys.containsAll(listOf("ap_on_c_mus", "ac_on_c_mus", "ac_on_st_mus_st")))
        // The hot launch carries only the two activity-start timings, without the application and
        // activity onCreate ones of the cold launch.
        assertEquals(setOf("ac_on_st_mus", "ac_on_st_mus_st"), launches[1].params.keys)
    }

    @Test
    fun `cross-platform feature checks follow the APM configuration`() {
        // With APM off, screen-loading checks fail and an unknown feature name fails, while the
        // native interception check passes anyway.
        startWithFeatures(backend, """{"apm":{"enabled":false}}""")
        assertFalse(FeatureAvailability.isAvailable(APMFeature.SCREEN_LOADING, "endScreenLoading"))
        assertTrue(FeatureAvailability.isAvailable(APMFeature.CP_NATIVE_INTERCEPTION_ENABLED, ""))
        assertFalse(FeatureAvailability.isAvailable("unknown", ""))

        val configuration = ApmDependencies.getApmConfigurationProvider()
        // Flags set through the provider affect the checks at once. Screen loading becomes
        // available, but its end stays unavailable because setEndScreenLoadingEnabled is false.
        configuration.setApmFeatureAvailable(true)
        configuration.setScreenLoadingFeatureAvailable(true)
        configuration.setEndScreenLoadingEnabled(false)
        configuration.setNetworkLogsFeatureAvailable(true)
        assertTrue(FeatureAvailability.isAvailable(APMFeature.SCREEN_LOADING, "screenLoading"))
        assertFalse(FeatureAvailability.isAvailable(APMFeature.SCREEN_LOADING, "endScreenLoading"))

        var available: Boolean? = null
        // The callback form may answer on another thread, so the result is polled until it
        // arrives.
        FeatureAvailability.checkAvailability(APMFeature.NETWORK_INTERCEPTION_ENABLED, "") { available = it }
        eventually { available == true }
    }
}
