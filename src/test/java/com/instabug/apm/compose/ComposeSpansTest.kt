/*
 * Drives the compose spans feature end to end under Robolectric. Each test starts the SDK against
 * a BackendStub with a chosen composables block, then feeds phase events through
 * ComposeEventDispatcher. It then reads what the handler, the session metadata cache and the
 * session JSON hold. Span storage runs on the compose executor, so every check of stored spans or
 * counts comes after drain(). The configuration from ComposeSpansLocator is read live, so later
 * features responses and app switches show up on the reference the test already holds.
 */
package com.instabug.apm.compose

import com.instabug.apm.apmFeatures
import com.instabug.apm.compose.compose_spans.ComposeSpansLocator
import com.instabug.apm.di.ApmDependencies
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ComposeSpansTest {
    /**
     * Each test instance gets a fresh stub, and stop() closes it after every test so no server
     * outlives its test.
     */
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    /**
     * The default block only enables the feature. Tests replace the whole block, so any key they
     * leave out takes its default.
     */
    private fun start(composables: String = """"enabled":true""") =
        startWithFeatures(backend, apmFeatures(""""composables":{$composables}"""))

    private fun sessionId() = ApmDependencies.getSessionHandler().currentSessionId!!
    private fun spans(sessionId: String = sessionId()) = ComposeSpansLocator.getHandler()!!.getSpans(sessionId)
    /**
     * Pairs the current session's total and dropped counts so one assertEquals checks both; for
     * example, 3 to 1 means three spans were counted and one was dropped.
     */
    private fun counts() = ApmDependencies.getSessionMetaDataCacheHandler()!!.let {
        it.getComposeSpansTotalCount(sessionId()) to it.getComposeSpansDroppedCount(sessionId())
    }

    /** Waits for the tasks queued so far on the compose executor. */
    private fun drain() {
        (ComposeSpansLocator.getExecutor() as ExecutorService).submit(Callable { }).get()
    }

    /** One composable through all its phases, as the instrumented UI reports them. */
    private fun compose(id: Int, name: String, showAsScreen: Boolean = false) = with(ComposeEventDispatcher) {
        onCompositionStarted(id, name, showAsScreen)
        onCompositionEnded(id, name)
        onMeasuringAndLayoutStarted(id, name)
        onMeasuringAndLayoutEnded(id, name)
        onRenderingStarted(id, name)
        onRenderingEnded(id, name)
    }

    @Test
    fun `composable events become stored spans, named and kept within the session limit`() {
        start(""""enabled":true,"limit_per_request":2""")
        compose(1, "Home")
        // This composable is disposed before its composition ends, so the test expects it to be
        // neither stored nor counted.
        ComposeEventDispatcher.onCompositionStarted(2, "Gone", false)
        ComposeEventDispatcher.onDispose(2, "Gone")
        // A name made only of spaces is expected to leave no span and no count, while " Card "
        // below is stored trimmed as "Card".
        compose(3, "   ")
        compose(4, "L".repeat(200))
        compose(5, " Card ")
        drain()

        val spans = spans()
        // With limit_per_request 2, three spans are counted: Home, the 150-character cut of the
        // 200-character name, and Card. The oldest, Home, is dropped, which gives two names here
        // and 3 to 1 below.
        assertEquals(listOf("L".repeat(150), "Card"), spans.map { it.name })
        assertEquals(3 to 1, counts())
        val phases = org.json.JSONArray(spans.last().spansJsonString)
        assertEquals(listOf("composition", "measuringAndLayout", "rendering"), (0 until 3).map { phases.getJSONObject(it).getString("n") })
        // A phase's duration may be zero under the test clock, but its start time must always be
        // set.
        assertTrue((0 until 3).all { phases.getJSONObject(it).getLong("dmus") >= 0 && phases.getJSONObject(it).getLong("st") > 0 })
        assertFalse(spans.last().shouldShowAsScreen)
    }

    @Test
    fun `the app's switch removes the listener and the spans, and is refused while APM is off`() {
        start()
        compose(1, "Home")
        val controller = ComposeSpansLocator.getController()!!
        // Switching off removes the listener, so Card is never recorded. It also clears Home's
        // stored span and the counts.
        controller.setComposableSpansEnabled(false)
        compose(2, "Card")
        drain()
        assertTrue(spans().isEmpty())
        assertEquals(0 to 0, counts())

        controller.setComposableSpansEnabled(true)
        compose(3, "List")
        drain()
        assertEquals(listOf("List"), spans().map { it.name })

        // Once APM is no longer available, the app's switch is refused and the session flag stays
        // on.
        ApmDependencies.getApmConfigurationProvider().setApmFeatureAvailable(false)
        controller.setComposableSpansEnabled(false)
        assertTrue(ComposeSpansLocator.getConfiguration()!!.sessionEnabled)
    }

    @Test
    fun `the composables settings are kept, and reset when the features response drops them`() {
        start(""""enabled":true,"screen_loading_enabled":true,"limit_per_request":5,"store_limit":7""")
        val configuration = ComposeSpansLocator.getConfiguration()!!
        assertTrue(configuration.enabled && configuration.isTracingAllowed)
        // Limits given in the response are applied as they are: 5 per request and 7 in the store.
        assertEquals(5 to 7, configuration.appliedRequestLimit to configuration.appliedStoreLimit)

        // A features response without a composables block resets the settings. The flags go off,
        // the limits return to 200 and 1000, and a composable then leaves no span.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures()))
        assertFalse(configuration.featureEnabled || configuration.screenLoadingSegmentationBeEnabled)
        assertEquals(200 to 1000, configuration.appliedRequestLimit to configuration.appliedStoreLimit)
        compose(1, "Home")
        drain()
        assertTrue(spans().isEmpty())
    }

    @Test
    fun `a session's JSON holds its compose spans and the spans dropped by the store limit`() {
        start(""""enabled":true,"screen_loading_enabled":true,"store_limit":1""")
        compose(1, "Home")
        // Because screen_loading_enabled is set, showAsScreen is kept. With store_limit 1, only
        // the later span, Card, is kept, and Home is counted once in dcsl.
        compose(2, "Card", showAsScreen = true)
        drain()

        val cps = ApmDependencies.getSessionJson(sessionId())!!.getJSONObject("cps")
        assertEquals(1, cps.getInt("dcsl"))
        // No span went past the request limit, so no dcrl key is written.
        assertFalse(cps.has("dcrl"))
        val span = cps.getJSONArray("cl").single()
        assertEquals("Card", span.getString("n"))
        assertTrue(span.getBoolean("isl") && span.getLong("st") > 0 && span.getLong("dmus") >= 0)
        assertEquals(3, span.getJSONArray("stgs").length())

        // A new response without screen loading removes the screen flag from spans already stored
        // and zeroes their timings.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures(""""composables":{"enabled":true}""")))
        drain()
        val stored = spans().single()
        assertFalse(stored.shouldShowAsScreen)
        assertEquals(0L to 0L, stored.startTimestampMicros to stored.durationMicros)
    }

    @Test
    fun `the custom layout setting takes effect from the next start`() {
        // The custom layout flag is read only at start, so the configuration stays enabled until
        // ApmDependencies.start runs again.
        start(""""enabled":true,"custom_ibg_compose_layout_enabled":false""")
        assertTrue(ComposeSpansLocator.getConfiguration()!!.enabled)
        ApmDependencies.start(RuntimeEnvironment.getApplication())
        assertFalse(ComposeSpansLocator.getConfiguration()!!.enabled)
    }

    @Test
    fun `the start listens from the stored settings, once across starts`() {
        start()
        val firstSession = sessionId()
        // A second start must not add a second listener. One composable yields one span, counted 1
        // to 0 in the session opened by startSession, and the first session stays empty.
        ApmDependencies.start(RuntimeEnvironment.getApplication())
        InstabugCore.startSession()
        compose(1, "Home")
        drain()
        assertEquals(listOf("Home"), spans().map { it.name })
        assertTrue(spans(firstSession).isEmpty())
        assertEquals(1 to 0, counts())
    }

    /**
     * Asserts exactly one element before returning it, so extra entries fail the test instead of
     * being ignored.
     */
    private fun org.json.JSONArray.single(): JSONObject = also { assertEquals(1, length()) }.getJSONObject(0)
}
