/*
 * Covers screen loading in three parts. The first is an activity's lifecycle timings, cached once
 * it pauses. The second is the end of loading the app reports through APM. The third is the
 * manager's recordCp calls. Choreographer frames are paused, and every step that queues work is
 * followed by idle(), which waits on the screen loading executor and then the UI traces executor.
 * The cache is read back as apm_screen_loading rows, each giving a UI trace id and its metrics
 * JSON.
 */
package com.instabug.apm.screenloading

import android.app.Activity
import android.content.Context
import com.instabug.apm.APM
import com.instabug.apm.apmFeatures
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.rows
import com.instabug.apm.screenloading.di.ScreenLoadingDependencies
import com.instabug.crash.startWithFeatures
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class ScreenLoadingTest {
    private val backend = BackendStub()

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun stop() = backend.close()

    /**
     * Waits after start so the features are applied before the first activity shows.
     */
    private fun start(vararg parts: String) {
        startWithFeatures(backend, apmFeatures(*parts))
        idle()
    }

    /** Waits until the screen loading and UI traces work queued so far is done. */
    private fun idle() {
        (ScreenLoadingDependencies.executor as ExecutorService).submit(Callable {}).get()
        (UiTraceServiceLocator.getUiTracesExecutor() as ExecutorService).submit(Callable {}).get()
    }

    /** The cached screen loadings: each one's UI trace id and metrics. */
    private fun screenLoadings() = rows("apm_screen_loading").map { it["ui_trace_id"]!!.toLong() to JSONObject(it["metrics"]!!) }

    /**
     * A getter, so each use looks the manager up again rather than keeping one from before a
     * features change.
     */
    private val manager get() = ScreenLoadingDependencies.getScreenLoadingManager()!!

    private fun features(vararg parts: String) {
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched(apmFeatures(*parts)))
        idle()
    }

    /**
     * setup() takes the activity through create, start and resume, the three timings a screen
     * loading records.
     */
    private fun shown() = Robolectric.buildActivity(Activity::class.java).setup().also { idle() }

    private fun ActivityController<Activity>.paused() = pause().also { idle() }

    private fun endLoading() = APM.endScreenLoading(Activity::class.java).also { idle() }

    @Test
    fun `an activity's create, start and resume are cached as its screen loading when it pauses`() {
        start(SCREEN_LOADING, UI_TRACES)
        shown().paused()

        val (id, metrics) = screenLoadings().single()
        // Each of c, st and r needs both a positive duration and a positive start timestamp.
        listOf("c", "st", "r").forEach {
            assertTrue(metrics.getLong("ac_on_${it}_mus") > 0)
            assertTrue(metrics.getLong("ac_on_${it}_mus_st") > 0)
        }
        // Create is expected to start before resume.
        assertTrue(metrics.getLong("ac_on_c_mus_st") < metrics.getLong("ac_on_r_mus_st"))
        // A screen loading is tied to its UI trace through that trace's pre-created time.
        assertEquals(rows("apm_ui_traces").first()["pre_created_time"]!!.toLong(), id)
    }

    @Test
    fun `the end of loading that the app reports is kept with its screen while it shows and every setting lets it`() {
        start(SCREEN_LOADING, UI_TRACES)
        val configuration = ApmDependencies.getApmConfigurationProvider()
        configuration.setEndScreenLoadingEnabled(false)
        // While the switch is off, the reported end is not kept, so the first loading has no
        // esl_mus.
        shown().also { endLoading() }.paused()
        configuration.setEndScreenLoadingEnabled(true)
        shown().also { endLoading() }.paused()
        // This end is reported after the activity paused, so it adds nothing: there are still two
        // loadings below.
        endLoading()

        val (gated, ended) = screenLoadings().map { it.second }
        assertFalse(gated.has("esl_mus"))
        // The reported end comes after create, start and resume, so it exceeds their summed
        // durations.
        assertTrue(ended.getLong("esl_mus") > listOf("c", "st", "r").sumOf { ended.getLong("ac_on_${it}_mus") })
        assertEquals(2, screenLoadings().size)
    }

    @Test
    fun `the end of loading is refused while the app has APM switched off`() {
        start(SCREEN_LOADING, UI_TRACES)
        val activity = shown()
        // APM is off at the moment of the call, so the end is refused even though APM is back on
        // before the pause.
        APM.setEnabled(false)
        endLoading()
        APM.setEnabled(true)
        activity.paused()

        assertFalse(screenLoadings().single().second.has("esl_mus"))
    }

    @Test
    fun `the feature follows the settings, and a cross-platform app's loadings are kept with their timings until cached`() {
        start(UI_TRACES)
        shown().paused()
        // Without the screen loading block, nothing is cached.
        assertTrue(screenLoadings().isEmpty())

        // Written before the features response so that the settings it produces are computed with
        // this platform value.
        RuntimeEnvironment.getApplication().getSharedPreferences("instabug_settings", Context.MODE_PRIVATE)
            .edit().putInt("current_platform", 7).commit()
        features(SCREEN_LOADING, UI_TRACES)
        // Timings are multiplied by 1000 in the metrics: 10, 20 and 30 become al_mus 10000, cl_mus
        // 20000 and sl_mus 30000. They go only with the first loading.
        manager.recordCpTimings(10, 20, 30)
        manager.recordCpLoading(40, 12)
        manager.recordCpLoading(50, 13)
        // This caching stores loadings 12 and 13. Loading 14 is recorded afterwards, and the test
        // expects stopCapture to discard it before the second caching.
        manager.cacheScreenLoadingTraces()
        manager.recordCpLoading(60, 14)
        idle()
        manager.stopCapture()
        manager.cacheScreenLoadingTraces()
        idle()
        assertEquals(listOf(12L, 13L), screenLoadings().map { it.first })
        val (first, second) = screenLoadings().map { it.second.toString() }
        assertEquals(JSONObject("""{"al_mus":10000,"cl_mus":20000,"sl_mus":30000,"dmus":40000}""").toString(), first)
        // The second loading carries only its duration, with 50 stored as 50000.
        assertEquals("""{"dmus":50000}""", second)

        features(UI_TRACES)
        assertTrue(screenLoadings().isEmpty())
        // Only the screen loadings go with the feature; the UI traces stay.
        assertEquals(1, rows("apm_ui_traces").size)
    }

    private companion object {
        const val SCREEN_LOADING = """"screen_loading":{"enabled":true}"""
        const val UI_TRACES = """"ui_traces":{"enabled":true}"""
    }
}
