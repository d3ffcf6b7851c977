/*
 * Covers proactive reporting, where frustrating-experience events on FrustratingExperienceEventBus
 * lead to a report prompt and to reports carrying a backend id. The prompt opens only after the
 * configured detection gap and is throttled by the modals gap. A Synced event matches its id to a
 * cached bug, a bug saved later, or the bug being written. Tests mix real sleeps, which let bus
 * work happen off the test thread, with advances of Robolectric's main-looper clock. The current
 * bug lives in global reporting state, so it is cleared after each test along with the backend
 * stub.
 */
package com.instabug.bug.proactivereporting

import android.app.Activity
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.instabug.bug.BugFacade
import com.instabug.bug.R
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.model.Bug
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigStore
import com.instabug.bug.proactivereporting.ui.ProactiveReportingDialogActivity
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.library.InstabugCustomTextPlaceHolder
import com.instabug.library.frustratingexperience.FrustratingExperienceEvent
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus
import com.instabug.library.settings.SettingsManager
import com.instabug.startSdk
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProactiveReportingTest {
    private val backend = BackendStub()

    @After
    fun stop() {
        backend.close()
        // BugFacade's reporting state is shared, so a bug left here would be picked up as the
        // current report by the next test.
        BugFacade.getReportingState().currentBug = null
    }

    private fun hostActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Waits, letting the main thread's clock run, until the activity starts another one. */
    private fun Activity.awaitStarted() = shadowOf(this).let { shadow ->
        eventually { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); shadow.peekNextStartedActivity() != null }
        shadow.nextStartedActivity
    }

    /**
     * The prompt is built from createIntent with the experience type and id, on a freshly resumed
     * host.
     */
    private fun openPrompt(type: String, id: Long) = Robolectric.buildActivity(
        ProactiveReportingDialogActivity::class.java,
        ProactiveReportingDialogActivity.createIntent(hostActivity(), type, id)
    ).setup().get()

    private fun sentBugs() = backend.received("/bugs").map { JSONObject(it.body) }

    @Test
    fun `a detected experience opens the prompt after the detection gap, and none opens again within the modals gap`() {
        // Detection gap 2 and modals gap 60 are set through the stubbed features response.
        startWithFeatures(backend, """{"proactive_reporting":{"enabled":true,"detection_gap":2,"modals_gap":60}}""")
        val host = hostActivity()
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Detected("rage_click", 7))
        // The real sleep lets the bus deliver the event before the main-looper clock is advanced.
        Thread.sleep(300)
        // One second of main-looper time is not enough under a detection gap of 2, so nothing has
        // started yet.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertNull(shadowOf(host).peekNextStartedActivity())

        val prompt = host.awaitStarted()
        assertEquals(ProactiveReportingDialogActivity::class.java.name, prompt.component!!.className)
        val shown = Robolectric.buildActivity(ProactiveReportingDialogActivity::class.java, prompt).setup().get()
        // Showing the prompt makes a current bug whose internal id is the event's id, 7.
        assertEquals(7L, BugFacade.getReportingState().currentBug!!.internalId)
        // lastModalTime is stamped when the prompt shows, and that starts the modals gap.
        assertTrue(System.currentTimeMillis() - ProactiveReportingConfigStore.lastModalTime < 5000)

        shown.finish()
        val next = hostActivity()
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Detected("rage_click", 8))
        Thread.sleep(300)
        // Five more seconds is well inside the modals gap of 60, so the second event opens
        // nothing.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertNull(shadowOf(next).peekNextStartedActivity())
    }

    @Test
    fun `two detected experiences inside one modals gap open one prompt`() {
        startWithFeatures(backend, """{"proactive_reporting":{"enabled":true,"detection_gap":4,"modals_gap":120}}""")
        val host = hostActivity()
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Detected("rage_click", 1))
        Thread.sleep(200)
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Detected("rage_click", 2))
        Thread.sleep(300)
        assertEquals(ProactiveReportingDialogActivity::class.java.name, host.awaitStarted().component!!.className)
        // The second event, 200 ms after the first, adds no prompt even after 10 more seconds of
        // looper time.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertNull(shadowOf(host).peekNextStartedActivity())
    }

    @Test
    fun `the features response sets the proactive settings, a missing key to its default, and turns the feature on for this run`() {
        startSdk()
        val store = BugServiceLocator.getProactiveReportingConfigs()
        assertFalse(store.isEnabled())
        BugServiceLocator.getProactiveConfigurations().handle(JSONObject("""{"enabled":true,"drop_logs":true,"modals_gap":30}"""))
        assertTrue(store.isEnabled())
        assertTrue(store.shouldDropLogs)
        assertEquals(30L, store.modalsGap)
        // A cached gap takes precedence over the backend value, so 5 replaces 30.
        store.setModalsGapCache(5)
        assertEquals(5L, store.modalsGap)

        // A null response leaves the earlier values as they were.
        BugServiceLocator.getProactiveConfigurations().handle(null)
        assertEquals(true, store.shouldDropLogs)
        BugServiceLocator.getProactiveConfigurations().handle(JSONObject("""{"enabled":true}"""))
        // A response without drop_logs resets it to false, and the missing modals_gap stores 0 as
        // the backend value. The cached 5 still wins.
        assertFalse(store.shouldDropLogs)
        assertEquals(0L, ProactiveReportingConfigStore.modalsGapBEValue)
        assertEquals(5L, store.modalsGap)
        // The cached gap is put back to 0 so 5 does not carry into later tests.
        store.setModalsGapCache(0)
    }

    @Test
    fun `a synced experience gives its report the backend id, and a report that has it is sent`() {
        startSdk(backend)
        val cache = BugServiceLocator.getBugCache()
        cache.save(Bug(1).apply { message = "stuck" })
        // The id is attached to the cached bug with internal id 1. The bug is then uploaded and
        // removed from the cache.
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(1, "ext-1"))
        eventually { sentBugs().isNotEmpty() }
        assertEquals("ext-1", sentBugs().single().getString("external_id"))
        assertEquals("stuck", sentBugs().single().getString("message"))
        eventually { cache.getBugs().isEmpty() }

        // Synced before its report was saved: the id waits for the report.
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(2, "ext-2"))
        Thread.sleep(300)
        cache.save(Bug(2))
        // The Synced event came first, so the BugReportSaved event for id 2 is what pairs the
        // waiting id with the report.
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.BugReportSaved(2))
        eventually { sentBugs().size == 2 }
        assertEquals("ext-2", sentBugs()[1].getString("external_id"))

        // The report being written takes the id itself.
        val current = Bug(3)
        BugFacade.getReportingState().currentBug = current
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(3, "ext-3"))
        eventually { current.externalId == "ext-3" }
        // The report being written takes the id but is not cached, so nothing more is sent.
        assertTrue(cache.getBugs().isEmpty())
    }

    @Test
    fun `the prompt is the frustrating experience's report, which is saved with its type and category and sent once synced`() {
        startSdk(backend)
        val prompt = openPrompt("rage_click", 11)
        assertEquals("Something went wrong?", prompt.findViewById<TextView>(R.id.instabug_report_header)!!.text.toString())
        val message = prompt.findViewById<EditText>(R.id.instabug_edit_text_message)!!
        assertEquals("Tell us what happened", message.hint.toString())
        assertEquals(android.view.View.GONE, prompt.findViewById<android.view.View>(R.id.instabug_extra_fields)!!.visibility)
        assertEquals("Close the report", prompt.findViewById<android.view.View>(R.id.instabug_btn_close)!!.contentDescription)
        assertEquals("Send the report", prompt.findViewById<android.view.View>(R.id.instabug_btn_send)!!.contentDescription)

        message.setText("The button does nothing")
        prompt.findViewById<android.view.View>(R.id.instabug_btn_send)!!.performClick()
        // Sending finishes the prompt and saves the report. It is uploaded only after the Synced
        // event for the same id, 11.
        assertTrue(prompt.isFinishing)
        eventually { BugServiceLocator.getBugCache().getBugs().isNotEmpty() }
        FrustratingExperienceEventBus.post(FrustratingExperienceEvent.Synced(11, "ext-11"))
        eventually { sentBugs().isNotEmpty() }
        val sent = sentBugs().single()
        assertEquals("Frustrating experience", sent.getString("type"))
        assertEquals("rage_click", sent.getString("category"))
        assertEquals("The button does nothing", sent.getString("message"))

        // A custom FRUSTRATING_EXPERIENCE_TITLE placeholder replaces the prompt header. It is
        // reset afterwards.
        SettingsManager.getInstance()!!.setCustomPlaceHolders(InstabugCustomTextPlaceHolder().apply {
            set(InstabugCustomTextPlaceHolder.Key.FRUSTRATING_EXPERIENCE_TITLE, "Stuck?")
        })
        assertEquals("Stuck?", openPrompt("freeze", 12).findViewById<TextView>(R.id.instabug_report_header)!!.text.toString())
        SettingsManager.getInstance()!!.setCustomPlaceHolders(null)
    }

    @Test
    fun `the report data lists what goes with a report under the prompt's borrowed title`() {
        startSdk()
        val prompt = openPrompt("rage_click", 13)
        // The prompt's own title is kept to check that it comes back after leaving the report-data
        // view.
        val title = prompt.title
        // Opening report data sets the activity title to "Report data" and shows a list with one
        // row per item sent with the report.
        prompt.findViewById<TextView>(R.id.instabug_report_data)!!.performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("Report data", prompt.title.toString())
        val list = prompt.findViewById<ListView>(R.id.instabug_disclaimer_list)!!
        val rows = (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("App version", "OS version"), rows.map { it.findViewById<TextView>(R.id.tvKey)!!.text.toString() })
        // The second row, OS version, shows the value 35.
        assertEquals("35", rows[1].findViewById<TextView>(R.id.tvValue)!!.text.toString())

        // Back leaves the report-data view, restores the saved title and shows the report header
        // again.
        prompt.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(title.toString(), prompt.title.toString())
        assertTrue(prompt.findViewById<TextView>(R.id.instabug_report_header) != null)
    }
}
