/*
 * Tests of early crash capture, which covers crashes after startSdk but before the crash detectors
 * are set up. startBeforeDetectors blocks the core scheduler with a latch so that detector setup
 * waits. Crashes in that window are cached and sent at once. releaseDetectors lets setup run, then
 * waits on the detectors and on both early-crash queues. Each test then checks which early crashes
 * reached /crashes and which ids stay cached. The scenarios are failed sends, rate limits and
 * crash reporting switched off.
 */
package com.instabug.early_crash

import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.di.CrashLocator
import com.instabug.crash.idleDetectors
import com.instabug.crash.settings.CrashSettings
import com.instabug.crash.startWithFeatures
import com.instabug.early_crash.configurations.EarlyCrashPreferences
import com.instabug.early_crash.di.EarlyCrashServiceLocator
import com.instabug.early_crash.threading.CacheExecutor
import com.instabug.eventually
import com.instabug.library.util.TimeUtils
import com.instabug.library.util.threading.PoolProvider
import com.instabug.startSdk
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
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class EarlyCrashTest {
    private val backend = BackendStub()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Counting this down once lets the blocked scheduler task finish. stop also counts it down, so
     * a test that never released it does not leave the scheduler stuck.
     */
    private val detectorsHeld = CountDownLatch(1)

    @After
    fun stop() {
        detectorsHeld.countDown()
        backend.close()
    }

    /**
     * Starts the SDK with early capture on, as an earlier launch stored it, and holds the crash
     * detectors' setup until [releaseDetectors]: the SDK is not fully up till then.
     */
    private fun startBeforeDetectors() {
        // Capture is enabled in the stored preferences before the SDK starts.
        EarlyCrashPreferences(app).setEarlyCaptureEnabled(true)
        backend.respond("/features", 200, """{"an_crash_early_capture":true}""")
        // This task is queued before startSdk, so the detector setup queued after it waits on the
        // latch.
        CommonsLocator.getCoreScheduler().execute { detectorsHeld.await() }
        startSdk(backend)
    }

    private fun releaseDetectors() {
        detectorsHeld.countDown()
        // Waits until the released setup, and any early-crash work it started, have finished.
        idleEarlyCrashes()
    }

    /** Waits until the detectors, and the early crashes' own work, are done with all so far. */
    private fun idleEarlyCrashes() {
        idleDetectors()
        for (queue in listOf("early-crashes-lifecycle-op-exec", "early-crashes-cache-op-exec")) {
            // These are named queues of the ordered executor. An empty task waits out everything
            // queued before it on that queue.
            PoolProvider.getInstance().orderedExecutor.submit(queue) {}.get()
        }
    }

    private fun crash(message: String) = thread { throw IllegalStateException(message) }.join()

    /** The messages of the early crashes that the backend received, in order. */
    private fun sent() = backend.received("/crashes").map { JSONObject(it.body) }
        .filter { it.has("threads_details") }
        .map { it.getJSONObject("error").getString("message") }

    /**
     * Returns the ids still in the cache, read through the upload executor.
     */
    private fun stored() = EarlyCrashServiceLocator.cacheHandler().getCrashIds(CacheExecutor.uploadExecutor())

    private fun storeTwoUnsent() {
        startBeforeDetectors()
        // A 500 reply makes each send fail, so both crashes stay cached.
        backend.respond("/crashes", 500, "{}")
        crash("first")
        crash("second")
        assertEquals(2, stored().size)
    }

    @Test
    fun `a crash before the SDK is up is stored and sent at once`() {
        startBeforeDetectors()

        crash("early boom")

        // This is read with no wait: the early crash is expected to be sent by the time crash()
        // returns.
        assertEquals(listOf("early boom"), sent())
        val body = JSONObject(backend.received("/crashes").last().body)
        assertEquals("FatalCrash", body.getString("type"))
        val threads = body.getJSONArray("threads_details")
        // At least one entry in threads_details must be marked as the crashing thread.
        assertTrue((0 until threads.length()).any { threads.getJSONObject(it).getBoolean("crashing") })
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `once the detectors are up, a crash is theirs and not an early one`() {
        startBeforeDetectors()
        releaseDetectors()

        crash("late boom")

        // After release, the regular path takes the crash, so no body with threads_details is
        // posted and nothing is cached.
        assertTrue(sent().isEmpty())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `the crashes that could not be sent are sent at the start and deleted`() {
        storeTwoUnsent()
        backend.respond("/crashes", 200, "{}")

        releaseDetectors()

        // The first two bodies are the failed attempts from storeTwoUnsent. The retried pair may
        // arrive in either order, so they are compared as a set.
        assertEquals(setOf("first", "second"), sent().drop(2).toSet())
        assertEquals(4, sent().size)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `a failed send keeps the crash and leaves no rate limit behind`() {
        storeTwoUnsent()
        // The backend limited crashes for a minute once, long ago.
        CrashSettings.getInstance().apply { lastRequestStartedAt = 0; limitedUntil = 60 }

        releaseDetectors()

        // The limit started at time 0 and has long expired, so the retries go out. They fail
        // against the 500 still set, the crashes stay cached and no limit is left behind.
        assertEquals(4, sent().size)
        assertEquals(2, stored().size)
        assertFalse(CrashSettings.getInstance().isRateLimited)
    }

    @Test
    fun `while crashes are rate limited, the stored ones are dropped unsent`() {
        storeTwoUnsent()
        // With its start set to now, the same limit is still active.
        CrashSettings.getInstance().apply { lastRequestStartedAt = TimeUtils.currentTimeMillis(); limitedUntil = 60 }

        releaseDetectors()

        // Only the two failed attempts from before are present. The cached pair is deleted without
        // being sent.
        assertEquals(2, sent().size)
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `with crash reporting off, an early crash is kept unsent and cleared at the start`() {
        startBeforeDetectors()
        // Reporting is switched off after the start, so the early crash is cached but not sent.
        CrashLocator.getCrashConfigurations().isCrashReportingAvailable = false

        crash("unreported")
        assertEquals(1, stored().size)
        releaseDetectors()

        // Releasing with reporting off clears the cached crash without ever sending it.
        assertTrue(sent().isEmpty())
        assertTrue(stored().isEmpty())
    }

    @Test
    fun `the features response switches early capture and the switch is kept`() {
        startWithFeatures(backend, """{"an_crash_early_capture":true}""")
        // The switch reaches the preferences asynchronously, so the test polls for it.
        eventually { EarlyCrashPreferences(app).isEarlyCaptureEnabled() }
        assertTrue(EarlyCrashServiceLocator.configurations().isEarlyCrashReportingEnabled())

        CrashLocator.getCrashConfigurations().isCrashReportingAvailable = false

        // With crash reporting off, capture stays on while early reporting turns off.
        assertTrue(EarlyCrashServiceLocator.configurations().isEarlyCaptureEnabled())
        assertFalse(EarlyCrashServiceLocator.configurations().isEarlyCrashReportingEnabled())
    }

    @Test
    fun `cache work runs in order on its queue, and at once on the crash's thread`() {
        startSdk()
        // Lets the early-crash startup work finish so that it cannot touch the cache during the
        // checks.
        idleEarlyCrashes()
        val cache = EarlyCrashServiceLocator.cacheHandler()
        val ordered = CacheExecutor.cacheOpsExecutor()
        // Saves crashes with ids 1, 2 and 3 on the ordered queue. Deleting "1" then leaves 2 and
        // 3.
        for (n in 1..3) cache.saveCrash(n.toLong(), JSONObject().put("n", n), ordered)
        cache.deleteCrash("1", ordered)
        assertEquals(listOf("2", "3"), cache.getCrashIds(ordered).sorted())
        // With 2 and 3 left, only 3 survives deleteOldestCrashes(1).
        cache.deleteOldestCrashes(1, ordered)
        assertEquals(3, cache.readCrash("3", ordered)!!.getInt("n"))
        assertEquals(listOf("3"), cache.getCrashIds(ordered))

        val queueHeld = CountDownLatch(1)
        // This blocks the ordered queue. The save and read on the upload executor still finish, so
        // they run on the calling thread and do not wait behind it.
        ordered.executeUnit { queueHeld.await() }
        cache.saveCrash(4, JSONObject().put("n", 4), CacheExecutor.uploadExecutor())
        assertEquals(4, cache.readCrash("4", CacheExecutor.uploadExecutor())!!.getInt("n"))
        queueHeld.countDown()
        // The queue is released before more ordered work, which would otherwise sit behind the
        // blocked task.
        cache.clearCrashes(ordered)
        assertTrue(cache.getCrashIds(ordered).isEmpty())
    }
}
