/*
 * Robolectric tests of app flows driven through the public APM calls. They cover starting, giving
 * attributes to and ending flows, checks on names and attributes, and flows abandoned by a restart
 * or by idling in the background. They also cover handing running flows to a new session, with
 * that session's readiness and JSON output, and how the traces settings are read. Each test starts
 * the SDK with the given traces settings, then reads the flows stored for the current APM session.
 */
package com.instabug.apm.appflow

import android.app.Activity
import com.instabug.apm.APM
import com.instabug.apm.apmFeatures
import com.instabug.apm.appflow.di.AppFlowServiceLocator
import com.instabug.apm.appflow.model.AppFlow
import com.instabug.apm.di.ApmDependencies
import com.instabug.crash.startWithFeatures
import com.instabug.apm.v3_session_data_readiness.V3SessionDataReadiness
import com.instabug.eventually
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.AppStateEvent
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.stubs.BackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowsTest {
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    /**
     * By default traces are on, with no other settings.
     */
    private fun start(traces: String = """"traces":{"enabled":true}""") = startWithFeatures(backend, apmFeatures(traces))

    private fun sessionId() = ApmDependencies.getSessionHandler().currentSessionId!!
    private fun flows(sessionId: String = sessionId()): List<AppFlow> = AppFlowServiceLocator.getHandler()!!.getSessionFlows(sessionId)
    private fun startFlow(name: String) = APM.startFlow(name)
    private fun endFlow(name: String) = APM.endFlow(name)
    private fun attribute(flow: String, key: String?, value: String?) = APM.setFlowAttribute(flow, key, value)

    @Test
    fun `the app starts a flow, gives it attributes and ends it`() {
        start()
        // The name is trimmed, so the later calls made with plain "checkout" reach this flow.
        startFlow("  checkout ")
        attribute("checkout", "items", "3")
        attribute("checkout", "items", "4")
        attribute("checkout", "coupon", "SPRING")
        // A second value for a key replaces the first, and a null value removes the key, leaving
        // only items=4.
        attribute("checkout", "coupon", null)
        endFlow("checkout")

        val flow = flows().single()
        assertEquals("checkout", flow.name)
        assertTrue(flow.isEnded)
        assertEquals(mapOf("items" to "4"), flow.attributes)
        assertTrue(flow.duration!! >= 0)
    }

    @Test
    fun `names and attributes are checked, and a flow started again abandons the first`() {
        // store_attributes_limit 1 lets each flow keep a single attribute.
        start(""""traces":{"enabled":true,"store_attributes_limit":1}""")
        // A blank name starts no flow, which is why only the two pay flows are found later.
        startFlow(" ")
        startFlow("pay")
        // The 31-character key is refused, so first becomes the only stored attribute.
        attribute("pay", "k".repeat(31), "v")
        attribute("pay", "first", "1")
        // Refused: first already fills the limit of 1.
        attribute("pay", "second", "2")
        // An attribute for a flow that was never started changes nothing.
        attribute("missing", "key", "v")
        // Starting pay again ends the running pay with end reason 2 and opens a new, still-running
        // pay flow.
        startFlow("pay")

        val (abandoned, running) = flows()
        assertEquals(listOf("pay", "pay"), listOf(abandoned.name, running.name))
        assertEquals(2, abandoned.endReason)
        assertEquals(mapOf("first" to "1"), abandoned.attributes)
        assertFalse(running.isEnded)
    }

    @Test
    fun `flows idling in the background past the threshold end as abandoned`() {
        // A threshold of 0 ms means any time spent in the background is past it.
        start(""""traces":{"enabled":true,"idling_time_threshold_ms":0}""")
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // The flow has to start in the foreground, so the test first waits for the foreground
        // state to be recorded.
        eventually { ApmDependencies.getAppStateDispatcher().getLastEvent() is AppStateEvent.ForegroundAppStateEvent }
        startFlow("upload")
        assertFalse(flows().single().startedInBackground)
        activity.pause().stop()
        // The background mark arrives asynchronously, so it is polled.
        eventually { flows().single().startedInBackground }
        // Sleeping makes the background stretch strictly longer than the 0 ms threshold.
        Thread.sleep(5)
        activity.restart()
        // Coming back to the foreground ends the idle flow with reason 1 and leaves its duration
        // null.
        eventually { flows().single().isEnded }
        val flow = flows().single()
        assertEquals(1, flow.endReason)
        assertNull(flow.duration)
        activity.pause().stop()
    }

    @Test
    fun `a new session takes over running flows, the previous one is ready, trimmed and written as JSON`() {
        // limit_per_request 1: of the ended flows a and c, the session JSON's tl holds only c, and
        // its dcsl reads 1.
        start(""""traces":{"enabled":true,"limit_per_request":1}""")
        val first = sessionId()
        val firstCore = InstabugCore.getRunningSession()!!.id
        listOf("a", "c").forEach { startFlow(it); endFlow(it) }
        startFlow("b")
        // A new core session moves the still-running b into the new APM session. b keeps the core
        // id it started under, and only the first core session is then ready.
        InstabugCore.startSession()
        val second = sessionId()
        // The move happens off the test thread, hence the wait.
        eventually { flows(second).isNotEmpty() }

        assertEquals(listOf("b"), flows(second).map { it.name })
        assertEquals(firstCore, flows(second).single().coreSessionId)
        val secondCore = InstabugCore.getRunningSession()!!.id
        assertEquals(setOf(firstCore), V3SessionDataReadiness.getReadySessions(listOf(firstCore, secondCore)))

        val ts = ApmDependencies.getSessionJson(first)!!.getJSONObject("ts")
        assertEquals(1, ts.getInt("dcsl"))
        assertEquals("c", ts.getJSONArray("tl").getJSONObject(0).getString("n"))
    }

    @Test
    fun `the traces settings are kept, and their absence turns app flows off`() {
        // The negative limit_per_request is stored as 0, and the other limits are kept as given.
        start(""""traces":{"enabled":true,"limit_per_request":-5,"store_limit":50,"store_attributes_limit":7}""")
        val configurations = AppFlowServiceLocator.getConfigurations()!!
        assertTrue(configurations.enabled)
        assertEquals(0, configurations.requestLimit)
        assertEquals(50, configurations.storeLimit)
        assertEquals(7, configurations.attributesStoreLimit)
        // With APM disabled as a whole, flows are off even though traces is enabled inside it.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched("""{"apm":{"enabled":false,"traces":{"enabled":true}}}"""))
        assertFalse(configurations.enabled)

        // A response with APM on but no traces block also leaves flows off, and the attributes
        // limit falls back to 5.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures()))
        assertFalse(configurations.enabled)
        assertEquals(5, configurations.attributesStoreLimit)
        // While flows are off, the handler starts nothing and returns null, and the public
        // startFlow stores nothing.
        assertNull(AppFlowServiceLocator.getHandler()!!.startFlow("x", 1, 1, false))
        startFlow("x")
        assertTrue(flows().isEmpty())
    }
}
