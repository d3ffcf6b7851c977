/*
 * Exercises web view traces. Page loads reported through WebViewTraceDispatcher become traces tied
 * to the running UI trace, stored in apm_web_view_trace when that UI trace ends. Three queues take
 * part: the UI traces executor, the web view traces executor and the main looper. idle() drains
 * all three twice in turn. Settings come from the ui.webviews block of the features response.
 * Per-session total and dropped counts come from the session metadata cache.
 */
package com.instabug.apm.webview

import android.app.Activity
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.instabug.apm.apmFeatures
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.model.EventTimeMetricCapture
import com.instabug.apm.preferences.getSharedPreferences
import com.instabug.apm.rows
import com.instabug.crash.startWithFeatures
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.apm.webview.di.WebViewTraceServiceLocator
import com.instabug.apm.webview.dispatch.WebViewTraceDispatcher
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class WebViewTracesTest {
    private val backend = BackendStub()

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun stop() = backend.close()

    /**
     * start() always enables UI traces as well, since each web view trace belongs to a running UI
     * trace.
     */
    private fun start(webViews: String = """"enabled":true""") {
        startWithFeatures(backend, apmFeatures(""""ui_traces":{"enabled":true}""", """"ui":{"webviews":{$webViews}}"""))
        idle()
    }

    /** Waits for the UI traces', the web view traces' and the main thread's work, each of which queues work on the others. */
    private fun idle() = repeat(2) {
        (UiTraceServiceLocator.getUiTracesExecutor() as ExecutorService).submit(Callable {}).get()
        WebViewTraceServiceLocator.getExecutor().submit(Callable {}).get()
        // Past the frame that a shown activity's main thread waits for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun resumed(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup().also { idle() }

    /**
     * Setting right and bottom gives the view that width and height without a layout pass. The
     * default of 320 by 470 is stored as full screen in these tests, while 100 by 100 is the small
     * size.
     */
    private fun ActivityController<Activity>.webView(width: Int = 320, height: Int = 470) =
        WebView(get()).apply { right = width; bottom = height }

    private fun sessionId() = ApmDependencies.getSessionHandler().currentSessionId!!

    private fun counts() = ApmDependencies.getSessionMetaDataCacheHandler()!!.let {
        it.getWebViewTracesTotalCount(sessionId()) to it.getWebViewTracesDroppedCount(sessionId())
    }

    /** A page load as a web view client reports it, each callback with its own time. */
    private fun WebView.load(id: Long, url: String, onStarted: () -> Unit = {}): List<EventTimeMetricCapture> {
        // Each capture is taken 3 ms after the previous one, so the callbacks carry distinct,
        // increasing times.
        val times = List(5) { EventTimeMetricCapture().also { Thread.sleep(3) } }
        with(WebViewTraceDispatcher) {
            onPageStarted(id, this@load, url, null, times[0])
            // Runs between the page start and the later callbacks, so a test can drain the queues
            // right after the start.
            onStarted()
            onResourceRequested(id, this@load, null, times[1])
            onPageIconReceived(id, this@load, url, null, times[2])
            onPageTitleReceived(id, this@load, "Title", times[3])
            onPageFinished(id, this@load, url, times[4])
        }
        return times
    }

    @Test
    fun `a web view's page load is a trace of the running UI trace, stored when that trace ends`() {
        start()
        val activity = resumed()
        val times = activity.webView().load(7, "https://example.org/page")
        // Pausing ends the UI trace, and that is when its web view traces are stored.
        activity.pause()
        idle()

        val trace = rows("apm_web_view_trace").single()
        assertEquals("https://example.org/page", trace["url"])
        assertEquals(times[0].timeStampMicro, trace["start_timestamp_micro"]!!.toLong())
        // The page's finish is not its end: the rules keep it to start the next trace with.
        assertEquals(times[3].microTime - times[0].microTime, trace["duration_micro"]!!.toLong())
        // The default-sized view is stored as full screen, "1".
        assertEquals("1", trace["is_full_screen"])
        // The web view trace carries the id of the UI trace it ran in.
        assertEquals(rows("apm_ui_traces").single()["id"], trace["ui_trace_id"])
        assertEquals(null, trace["vitals_json"])
        // One trace is counted and none is dropped.
        assertEquals(1 to 0, counts())
    }

    @Test
    fun `web vitals come through the page's JavaScript interface into the trace`() {
        start()
        val activity = resumed()
        val webView = activity.webView().apply { settings.javaScriptEnabled = true }
        // Draining after the page start lets the trace add its JavaScript bridge and script before
        // the remaining callbacks arrive.
        webView.load(7, "https://example.org/page") { idle() }
        idle()
        // The bridge is looked up by the name it was registered under.
        val bridge = shadowOf(webView).getJavascriptInterface("IBGVitals")
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("webVitals.onLCP"))
        // Each vital is delivered by calling the bridge method directly, as the page's script
        // would. The annotation check confirms JavaScript can reach the method.
        mapOf("onCls" to 0.25, "onFid" to 16.0, "onLCP" to 2500.0).forEach { (name, value) ->
            val method = bridge.javaClass.getMethod(name, Double::class.java)
            assertTrue(method.isAnnotationPresent(JavascriptInterface::class.java))
            method.invoke(bridge, value)
        }
        idle()
        activity.pause()
        idle()

        val vitals = JSONObject(rows("apm_web_view_trace").single()["vitals_json"]!!)
        // The values are multiplied by 1000: LCP 2500 becomes 2_500_000 and FID 16 becomes 16_000.
        // CLS is stored unchanged as 0.25.
        assertEquals(listOf(2_500_000L, 16_000L), listOf(vitals.getLong("lcp_mus"), vitals.getLong("fid_mus")))
        assertEquals(0.25, vitals.getDouble("cls"), 0.0)
    }

    @Test
    fun `a web view without JavaScript gets no vitals`() {
        start()
        val activity = resumed()
        val webView = activity.webView()
        webView.load(7, "https://example.org/page") { idle() }
        idle()
        // Without JavaScript enabled, neither the bridge nor the script is added.
        assertEquals(null, shadowOf(webView).getJavascriptInterface("IBGVitals"))
        assertEquals(null, shadowOf(webView).lastEvaluatedJavascript)
        activity.pause()
    }

    @Test
    fun `the settings come from the features response and the app's switch turns traces off once APM allows it`() {
        start(""""enabled":true,"limit_per_request":1,"max_callback_threshold_ms":1500,"partial_enabled":true,"partial_percentage":0.5""")
        val configuration = WebViewTraceServiceLocator.getConfiguration()!!
        // The response's request limit and threshold are applied. The store limit is not given, so
        // it takes its default of 1000.
        assertEquals(listOf(1, 1000, 1500), with(configuration) { listOf(constrainedRequestLimit, constrainedStoreLimit, maxCallbackThresholdMs) })
        assertEquals(0.5f, configuration.partialViewPercentage)
        val activity = resumed()
        // Both views are small. With partial_enabled they are still traced, but not as full
        // screen. With limit_per_request 1, the later one, b, is kept and a is counted as dropped.
        activity.webView(100, 100).load(1, "https://example.org/a")
        activity.webView(100, 100).load(2, "https://example.org/b")
        activity.pause()
        idle()
        assertEquals(listOf("https://example.org/b"), rows("apm_web_view_trace").map { it["url"] })
        assertEquals("0", rows("apm_web_view_trace").single()["is_full_screen"])
        assertEquals(2 to 1, counts())

        val manager = WebViewTraceServiceLocator.getManager()!!
        // Before screen loading is marked available, this switch-off is refused and the
        // configuration stays enabled.
        manager.setEnabled(false)
        idle()
        assertTrue(configuration.enabled)
        // Screen loading, which web view traces need, is the backend's to make available.
        getSharedPreferences()!!.edit().putBoolean("screen_loading_feature_available", true).commit()
        val next = resumed()
        // Now the switch takes effect: the configuration turns off and the stored trace is
        // removed.
        manager.setEnabled(false)
        idle()
        assertFalse(configuration.enabled)
        assertTrue(rows("apm_web_view_trace").isEmpty())
        // A load made after switching off leaves no row.
        next.webView().load(3, "https://example.org/c")
        next.pause()
        idle()
        assertTrue(rows("apm_web_view_trace").isEmpty())
    }

    @Test
    fun `features without web views reset their settings, and no UI trace traces web views`() {
        // With web views disabled in the response, the settings are reset, so limit 1 gives way to
        // the default 200 and no trace is stored.
        start(""""enabled":false,"limit_per_request":1""")
        assertFalse(WebViewTraceServiceLocator.getConfiguration()!!.featureEnabled)
        assertEquals(200, WebViewTraceServiceLocator.getConfiguration()!!.constrainedRequestLimit)
        val activity = resumed()
        activity.webView().load(7, "https://example.org/page")
        activity.pause()
        idle()
        assertTrue(rows("apm_web_view_trace").isEmpty())
    }

    @Test
    fun `a features response that turns web views off drops the stored traces`() {
        start()
        val activity = resumed()
        activity.webView().load(7, "https://example.org/page")
        activity.pause()
        idle()
        assertEquals(1, rows("apm_web_view_trace").size)

        // A response without the webviews block turns the feature off and deletes the trace
        // already stored.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures(""""ui_traces":{"enabled":true}""")))
        idle()
        assertTrue(rows("apm_web_view_trace").isEmpty())
    }

    @Test
    fun `a gap between callbacks past the threshold ends the trace, and the page's finish starts another`() {
        // With a 1 ms threshold, every 3 ms gap between callbacks is past it, and the test expects
        // two rows, each of zero duration.
        start(""""enabled":true,"max_callback_threshold_ms":1""")
        val activity = resumed()
        activity.webView().load(7, "https://example.org/page")
        activity.pause()
        idle()

        val traces = rows("apm_web_view_trace")
        assertEquals(2, traces.size)
        assertEquals(listOf("0", "0"), traces.map { it["duration_micro"] })
    }

    @Test
    fun `stored traces are written into their UI trace in the session JSON, a partial web view left out`() {
        start(""""enabled":true,"store_limit":1""")
        val activity = resumed()
        // Without partial settings, the 100 by 100 view is not traced, and store_limit 1 keeps
        // only the last of the two full-screen loads.
        activity.webView().load(1, "https://example.org/b")
        activity.webView(100, 100).load(2, "https://example.org/small")
        activity.webView().load(3, "example.org/a")
        activity.pause()
        idle()

        val uis = ApmDependencies.getSessionJson(sessionId())!!.getJSONObject("uis")
        val trace = uis.getJSONArray("uil").getJSONObject(0).getJSONArray("wv").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        val stored = rows("apm_web_view_trace").single()
        assertEquals("https://example.org/a", trace.getString("u"))
        assertEquals(stored["start_timestamp_micro"]!!.toLong(), trace.getLong("st"))
        assertEquals(stored["duration_micro"]!!.toLong(), trace.getLong("dmus"))
        assertTrue(trace.getBoolean("fsc"))
        // No vitals were sent, so the trace has no vtl key.
        assertFalse(trace.has("vtl"))
        // Two traces were stored in the session and the store limit kept one.
        assertEquals(1, uis.getInt("wv_dcsl"))
    }
}
