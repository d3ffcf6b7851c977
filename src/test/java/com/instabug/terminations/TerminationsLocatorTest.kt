/*
 * Checks TerminationsLocator after startWithFeatures. The crash detectors must include a
 * TerminationsDetector. The dispatcher must be a new object on each call, while the caching
 * manager, network job, network manager, rate limiter and configurations must be the same object
 * on every call. The file cache directory must sit in a terminations folder under the crashes
 * cache's current session directory. Posting a features event that disables crashes is expected to
 * change the dispatcher type once idleDetectors returns.
 */
package com.instabug.terminations

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.idleDetectors
import com.instabug.crash.startWithFeatures
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.stubs.BackendStub
import com.instabug.terminations.di.TerminationsLocator
import com.instabug.terminations.sync.TerminationsSyncJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TerminationsLocatorTest {
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    @Test
    fun `the locator hands out the feature's parts, each created once and held as it says`() {
        // An empty features response leaves the feature with its defaults.
        startWithFeatures(backend, "{}")
        assertTrue(CrashLocator.getDetectors().any { it is TerminationsDetector })

        val dispatcher = TerminationsLocator.getDispatcher()
        assertTrue(dispatcher is CrashTerminationsDispatcher)
        // Because a new dispatcher is created on each call, the type check at the end sees one
        // chosen after the crashes setting changed.
        assertNotSame(dispatcher, TerminationsLocator.getDispatcher())
        val cachingManager = TerminationsLocator.getCachingManager()
        assertSame(cachingManager, TerminationsLocator.getCachingManager())
        assertTrue(TerminationsLocator.getNetworkJob() is TerminationsSyncJob)
        assertSame(TerminationsLocator.getNetworkJob(), TerminationsLocator.getNetworkJob())
        assertSame(TerminationsLocator.getNetworkManager(), TerminationsLocator.getNetworkManager())
        // The same rate limiter comes back even though each call passes its own new lambda.
        assertSame(TerminationsLocator.getRateLimiter {}, TerminationsLocator.getRateLimiter {})
        assertSame(TerminationsLocator.getConfigurations(), TerminationsLocator.getConfigurations())
        assertEquals(
            File(CommonsLocator.getCrashesCacheDir().currentSessionDirectory, "terminations"),
            TerminationsLocator.getFileCacheDirectory().getFileDirectory()
        )

        // The features event is posted straight to the core event bus rather than fetched from the
        // backend.
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched("""{"crashes":{"enabled":false}}"""))
        // The detectors must finish handling the event before the dispatcher type is checked.
        idleDetectors()
        assertTrue(TerminationsLocator.getDispatcher() is HandlerTerminationsDispatcher)
    }
}
