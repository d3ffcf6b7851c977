/*
 * Tests that a features response configures session replay. The backend stub answers /features
 * with the JSON below. The test subscribes to core events before starting the SDK, waits until a
 * FeaturesFetched event carrying exactly that response is seen, and then reads
 * SessionReplayProviders.configurations. Finally it posts a ReproState event and checks the repro
 * steps and screenshots flags.
 */
package com.instabug.library.sessionreplay

import com.instabug.eventually
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigImpl
import com.instabug.startSdk
import com.instabug.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionReplayConfigTest {
    @Test
    fun `the features response configures session replay and repro modes apply`() {
        BackendStub().use { backend ->
            val features = """{"network_log_char_limit":100,"session_replay":{"enabled":true,"instabug_log":false,"max_logs":7}}"""
            backend.respond("/features", 200, features)
            var updated = false
            // The subscription comes before startSdk so the start's fetch event is not missed.
            // Matching the exact response string ignores any other fetch.
            IBGCoreEventPublisher.subscribe { if ((it as? IBGSdkCoreEvent.FeaturesFetched)?.response == features) updated = true }
            startSdk(backend)
            eventually { updated }
            val config = SessionReplayProviders.configurations
            assertTrue(config.isSrAvailable)

            // maxLogs comes from session_replay.max_logs, and the NETWORK_LOG limit from the
            // top-level network_log_char_limit.
            assertEquals(7, config.maxLogs)
            assertEquals(100, config.getLogLimit("NETWORK_LOG"))
            assertNull(config.sessionLinkPrefix)
            // instabug_log set to false turns network and IBG logs off.
            assertFalse(config.isNetworkAndIbgLogsEnabled)
            // A fresh SessionReplayConfigImpl also reports 7, so the value is not held only by the
            // provider's instance.
            assertEquals(7, SessionReplayConfigImpl().maxLogs)

            // With this repro state, the test expects steps to be on and screenshots off.
            IBGCoreEventPublisher.post(IBGSdkCoreEvent.ReproState(mapOf(4 to 1)))
            assertTrue(config.isReproStepsEnabled())
            assertFalse(config.isReproScreenshotsEnabled())
        }
    }
}
