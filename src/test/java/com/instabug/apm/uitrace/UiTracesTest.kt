/*
 * Tests UI traces under Robolectric. It covers an activity trace running from resume to pause,
 * cross-platform screens fed to the manager and session changes. It also covers the manager's
 * pause, stop and resume, hangs found from frame gaps, and the session and store limits.
 * Choreographer frames are paused, so they advance only through idleFrames or the shadow clock.
 * Each step that queues work waits through idle() before traces are read. Rows come from
 * apm_ui_traces, filtered to one session and ordered by start timestamp.
 */
package com.instabug.apm.uitrace

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import com.instabug.apm.apmFeatures
import com.instabug.apm.di.ApmDependencies
import com.instabug.apm.rows
import com.instabug.crash.startWithFeatures
import com.instabug.apm.uitrace.di.UiTraceServiceLocator
import com.instabug.eventually
import com.instabug.library.core.InstabugCore
import com.instabug.stubs.BackendStub
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class UiTracesTest {
    private val backend = BackendStub()

    /** Frames come at the pace of the test's clock, as the hang monitors follow them. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun stop() = backend.close()

    /**
     * The settings string is appended inside the ui_traces block, so it must begin with a comma.
     */
    private fun start(settings: String = "") {
        startWithFeatures(backend, apmFeatures(""""ui_traces":{"enabled":true$settings}"""))
        idle()
    }

    /** Waits until the UI traces' work queued so far is done. */
    private fun idle() {
        (UiTraceServiceLocator.getUiTracesExecutor() as ExecutorService).submit(Callable {}).get()
    }

    /**
     * Runs the main looper forward by the given time, letting the paused choreographer deliver
     * that span's frames.
     */
    private fun idleFrames(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun resumed(): ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup().also { idle() }

    private fun ActivityController<Activity>.paused() = pause().also { idle() }

    private fun sessionId() = ApmDependencies.getSessionHandler().currentSessionId!!

    /** The cached traces of the session, each row by column. */
    private fun traces(sessionId: String = sessionId()) = rows("apm_ui_traces", "session_id = ?", arrayOf(sessionId), "start_timestamp")

    private val manager get() = UiTraceServiceLocator.getUiTraceManager()!!

    @Test
    fun `an activity's UI trace runs from its resume to its pause`() {
        start()
        val activity = resumed()
        val app = RuntimeEnvironment.getApplication()
        // A level of 21 on a scale of 50 is expected as battery_level 42, a percentage.
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50))
        // Power save mode is set on the shadow and then broadcast, and the trace is expected to
        // store it as "1".
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        // Lets frames pass so the trace has a nonzero duration before the pause.
        idleFrames(300)
        activity.paused()

        val trace = traces().single()
        assertEquals("Activity", trace["name"])
        assertEquals(Activity::class.java.name, trace["activity_name"])
        assertEquals(RuntimeEnvironment.getApplication().packageName, trace["module_name"])
        assertTrue(trace["duration"]!!.toLong() > 0)
        assertEquals("portrait", trace["orientation"])
        assertEquals(listOf("42", "1"), listOf(trace["battery_level"], trace["power_save_mode"]))
        assertEquals("60", trace["refresh_rate"])
        // A trace's creation time never precedes its pre-created time.
        assertTrue(trace["created_time"]!!.toLong() >= trace["pre_created_time"]!!.toLong())
        assertEquals("[]", trace["ui_hangs"])
    }

    @Test
    fun `a cross-platform screen's trace runs from its start to its end, the next screen's start or its activity's pause`() {
        // Stored before start so the settings computed at start see this platform value.
        RuntimeEnvironment.getApplication().getSharedPreferences("instabug_settings", Context.MODE_PRIVATE)
            .edit().putInt("current_platform", 7).commit()
        start()
        val activity = resumed()
        // Each start ends the previous screen. Home runs from 1_000_000 to 3_000_000, a duration
        // of 2_000_000. Cart ends explicitly at 4_500_000, a duration of 1_500_000.
        manager.recordScreenStart("home", 11, 1_000_000)
        manager.recordScreenStart("cart", 12, 3_000_000)
        manager.recordScreenEnd("cart", 12, 4_500_000)
        // A blank name leaves no trace, so id 13 is missing below.
        manager.recordScreenStart(" ", 13, 5_000_000)
        manager.recordScreenStart("pay", 14, 6_000_000)
        idle()
        // The pause ends pay, the screen still running, which gives it a nonzero duration.
        activity.paused()

        val traces = traces().filter { it["name"] != "Activity" }
        assertEquals(listOf("home", "cart", "pay"), traces.map { it["name"] })
        assertEquals(listOf("11", "12", "14"), traces.map { it["id"] })
        assertEquals(listOf(2_000_000L, 1_500_000L), traces.take(2).map { it["duration"]!!.toLong() })
        assertTrue(traces[2]["duration"]!!.toLong() > 0)
    }

    @Test
    fun `tracking stops with the feature, pauses and resumes, and a new session takes the running trace`() {
        start()
        val first = sessionId()
        val activity = resumed()
        InstabugCore.startSession()
        // The session id changes asynchronously, so the test polls until it differs.
        eventually { sessionId() != first }
        idle()
        // Pausing ends the running trace, which is stored under the new session and leaves the
        // first session empty.
        manager.pauseTracking()
        idle()
        assertTrue(traces(first).isEmpty())
        assertTrue(traces().single()["duration"]!!.toLong() > 0)
        activity.paused()

        val configuration = ApmDependencies.getApmConfigurationProvider()
        // Both the disabled setting and stopTracking come before this check, and the next activity
        // then leaves no trace.
        configuration.setUiTraceEnabled(false)
        manager.stopTracking()
        idle()
        resumed().paused()
        assertTrue(traces().isEmpty())

        configuration.setUiTraceEnabled(true)
        // Re-enabling and resuming tracking lets the next activity's trace through again.
        manager.resumeTracking()
        resumed().paused()
        assertEquals(1, traces().size)
    }

    @Test
    fun `a frame gap past the threshold is a UI hang of the trace`() {
        start()
        val activity = resumed()
        // Three 50 ms steps of regular frames, none of them past the threshold.
        repeat(3) { idleFrames(50) }
        // The clock jumps 1500 ms with no frame in between, so the next frame comes about 1.5 s
        // after the last. This is expected as one hang of 1_500_000 to 1_600_000.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1500))
        idleFrames(100)
        activity.paused()

        val hangs = JSONArray(traces().single()["ui_hangs"])
        assertEquals(1, hangs.length())
        assertTrue(hangs.getLong(0) in 1_500_000..1_600_000)
    }

    @Test
    fun `ended traces are written into the session JSON, within the session's limit`() {
        // With limit_per_request 1, one of the two traces goes into uil and the other is counted
        // in dcsl.
        start(""","limit_per_request":1""")
        resumed().paused()
        resumed().paused()

        val uis = ApmDependencies.getSessionJson(sessionId())!!.getJSONObject("uis")
        val trace = uis.getJSONArray("uil").getJSONObject(0)
        assertEquals(1, uis.getJSONArray("uil").length())
        assertEquals(1, uis.getInt("dcsl"))
        assertEquals("Activity", trace.getString("n"))
        // The JSON's dmus equals the stored duration column, so both use the same unit.
        assertEquals(traces().single()["duration"]!!.toLong(), trace.getLong("dmus"))
    }

    @Test
    fun `the store keeps no more traces than its limit`() {
        // With store_limit 1, two traces end but only one row is kept.
        start(""","store_limit":1""")
        resumed().paused()
        resumed().paused()

        assertEquals(1, rows("apm_ui_traces").size)
    }

    @Test
    fun `each activity shown at once has a trace of its own`() {
        start()
        val first = resumed()
        // This activity is created and started before the first pauses and resumed after it, so
        // both are alive at once and each gets its own trace id.
        val second = Robolectric.buildActivity(Activity::class.java).create().start()
        first.paused()
        second.resume().visible()
        idle()
        second.paused()

        val traces = traces()
        assertEquals(2, traces.size)
        assertTrue(traces[0]["id"] != traces[1]["id"])
        assertTrue(traces.all { it["duration"]!!.toLong() > 0 })
    }
}
