/*
 * Drives the bug-reporting module through the SDK entry points and checks the visible results.
 * Covered here: the locator's repro settings and the capturing proxy they feed, when the welcome
 * onboarding starts, how prompt options become invocation-dialog entries, opening the invocation
 * screenshot for annotation, and the start-up cleanup of earlier report files. Many results appear
 * only as activities the host started. The helpers first idle the main looper and then consume
 * those starts. InvocationManager is a singleton, so its events and prompt options are reset after
 * each test.
 */
package com.instabug.bug

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.invocation.invocationdialog.InstabugDialogActivity
import com.instabug.bug.invocation.invocationdialog.InvocationItem
import com.instabug.bug.invocation.invocationdialog.SpecialInvocationItem
import com.instabug.bug.onboardingbugreporting.OnboardingActivity
import com.instabug.bug.onboardingbugreporting.utils.WelcomeMessageManager
import com.instabug.bug.ui.promptoptions.PromptOptionsManager
import com.instabug.bug.view.reporting.ReportView
import com.instabug.eventually
import com.instabug.library.InstabugCustomTextPlaceHolder
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.plugin.PluginPromptOption
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproConfigurations
import com.instabug.startSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BugReportingTest {
    @After
    fun reset() {
        // Invocation events and prompt options live in the InvocationManager singleton and would
        // otherwise carry into the next test.
        InvocationManager.getInstance().setInvocationEvents(*emptyArray())
        InvocationManager.getInstance().setPromptOptions(null)
    }

    /**
     * setup() takes the activity through create, start and resume before it is returned.
     */
    private fun hostActivity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun Activity.startedOnboardings(): Int {
        // Posted work runs first, so starts requested through the main looper are recorded before
        // they are counted.
        ShadowLooper.idleMainLooper()
        // nextStartedActivity removes each start as it is read, and the sequence ends at the first
        // null. So each call counts only the onboardings started since the previous call.
        return generateSequence { shadowOf(this).nextStartedActivity }
            .count { it.component!!.className == OnboardingActivity::class.java.name }
    }

    @Test
    fun `the locator's settings pair their getters and setters, and the parts follow the invocation and the report view`() {
        startSdk()
        val settings = BugServiceLocator.getReproConfigurations()
        // Both switches start out on.
        assertTrue(settings.isAutoReproEnabled && settings.isReproScreenshotsEnabled())
        // Turning repro off clears both auto repro and step capture.
        settings.setReproEnabled(false)
        settings.maxSteps = 20
        settings.userIdentifier = "user-1"
        assertFalse(settings.isAutoReproEnabled || settings.isReproStepsEnabled())
        assertEquals(20, settings.maxSteps)
        assertEquals("user-1", settings.userIdentifier)
        // Clearing the settings restores the defaults: auto repro on, 100 max steps, and no user
        // identifier.
        settings.clearConfigurations()
        assertTrue(settings.isAutoReproEnabled)
        assertEquals(100, settings.maxSteps)
        assertNull(settings.userIdentifier)

        // No screenshot invoker exists until the SCREENSHOT invocation event is set.
        assertNull(BugServiceLocator.getScreenshotInvoker())
        InvocationManager.getInstance().setInvocationEvents(InstabugInvocationEvent.SCREENSHOT)
        assertNotNull(BugServiceLocator.getScreenshotInvoker())

        // The stub view supplies the header and hint that the presenter returns as its title and
        // comment-field hint.
        val view = object : ReportView {
            override fun getHeaderText() = "Header"
            override fun getHint() = "Hint"
        }
        val presenter = BugServiceLocator.getReportPresenter(view)
        assertEquals("Header", presenter.title)
        assertEquals("Hint", presenter.commentFieldHint)
    }

    @Test
    fun `the repro settings reach the capturing proxy at the start and on each repro state`() {
        startSdk()
        val proxy = BugServiceLocator.getReproCapturingProxy()
        assertTrue(proxy.isReproStepsCapturing && proxy.isReproScreenshotsCapturing)
        // The flag alone does not reach the proxy. Pushing a repro configuration, even an empty
        // one, makes the proxy pick up screenshots off while steps stay on.
        BugServiceLocator.getReproConfigurations().isScreenshotEnabled = false
        SettingsManager.getInstance()!!.setReproConfigurations(ReproConfigurations(emptyMap()))
        assertFalse(proxy.isReproScreenshotsCapturing)
        assertTrue(proxy.isReproStepsCapturing)
    }

    private fun Activity.message() = findViewById<TextView>(R.id.instabug_onboarding_message)!!.text.toString()

    @Test
    fun `the welcome message opens on its own ten seconds after the start, then no more, with the text for its state`() {
        startSdk()
        InvocationManager.getInstance().setInvocationEvents(InstabugInvocationEvent.SCREENSHOT)
        val host = hostActivity()
        // Robolectric's main-looper clock is advanced by 9 s, which is short of the delay, so
        // nothing has started yet.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS)
        assertEquals(0, host.startedOnboardings())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        // peek leaves the start in place so it can be both counted and used to build the
        // onboarding at 288.
        val intent = shadowOf(host).peekNextStartedActivity()
        assertEquals(1, host.startedOnboardings())

        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        // Once shown, the auto-show flag is cleared, which is why no second welcome follows.
        assertFalse(SettingsManager.getInstance()!!.shouldAutoShowOnboarding())
        assertEquals("You can tell us about any problem from within the app.", onboarding.message())
        // An intent built for state 1 gives the beta wording.
        val beta = Robolectric.buildActivity(OnboardingActivity::class.java, OnboardingActivity.newIntent(host, 1)).setup().get()
        assertEquals("You are trying a beta. You can tell us about any problem from within the app.", beta.message())
        // The done button finishes the onboarding activity.
        onboarding.findViewById<View>(R.id.instabug_onboarding_done)!!.performClick()
        assertTrue(onboarding.isFinishing)
    }

    @Test
    fun `in the background the welcome message waits for a session, and over an SDK screen for the app's own`() {
        startSdk()
        InvocationManager.getInstance().setInvocationEvents(InstabugInvocationEvent.SCREENSHOT)
        ShadowLooper.idleMainLooper()
        val manager = WelcomeMessageManager()
        // Both requests are made with no activity shown. Once a host exists and a session starts,
        // exactly one onboarding is started.
        manager.showOnboardingForState(0)
        manager.showOnboardingForState(0)
        val host = hostActivity()
        assertEquals(0, host.startedOnboardings())
        InstabugCore.startSession()
        assertEquals(1, host.startedOnboardings())
        // A request for state 2 starts nothing over this host.
        manager.showOnboardingForState(2)
        assertEquals(0, host.startedOnboardings())

        // With an SDK onboarding screen on top, the state-0 request waits. The next host activity
        // receives it after the looper runs for 1 s.
        Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        manager.showOnboardingForState(0)
        val next = hostActivity()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(1, next.startedOnboardings())
    }

    private fun option(title: String, order: Int = 1, screenshot: Boolean = false, subOptions: List<PluginPromptOption?>? = null) =
        PluginPromptOption().apply {
            this.title = title
            this.order = order
            isInitialScreenshotRequired = screenshot
            // Sub-options are copied into an ArrayList; a null list stays null.
            this.subOptions = subOptions?.let(::ArrayList)
        }

    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    private val Intent.items get() = getSerializableExtra("dialog_items") as ArrayList<InvocationItem>

    private fun showDialog(screenshot: Uri?): Intent {
        val host = hostActivity()
        PromptOptionsManager.getInstance().showInvocationDialog(host, screenshot)
        ShadowLooper.idleMainLooper()
        // The returned intent is consumed from the host's started list.
        return shadowOf(host).nextStartedActivity
    }

    @Test
    fun `the prompt options become the invocation dialog's entries, under its header`() {
        startSdk()
        // Null options and a null sub-option are passed in. The dialog keeps only the two real
        // top-level entries and the sub-entries "Crash" and "Freeze".
        InvocationManager.getInstance().setPromptOptions(arrayListOf(
            option("Report a problem", subOptions = listOf(option("Crash"), null, option("Freeze"))),
            null,
            option("Other", order = -1)
        ))
        val intent = showDialog(null)
        assertEquals(InstabugDialogActivity::class.java.name, intent.component!!.className)
        assertEquals("How can we help?", intent.getStringExtra("dialog_header_title"))
        val (report, other) = intent.items
        assertEquals(listOf("Crash", "Freeze"), report.subItems!!.map { it.title })
        // Each sub-item points back to the very item that holds it.
        assertTrue(report.subItems!!.all { it.parentItem === report })
        // The entry with order -1 comes out as a SpecialInvocationItem that keeps that order.
        assertTrue(other is SpecialInvocationItem && other.order == -1)

        // A custom INVOCATION_HEADER placeholder replaces the default title. It is reset to null
        // afterwards so later dialogs show the default.
        SettingsManager.getInstance()!!.setCustomPlaceHolders(InstabugCustomTextPlaceHolder().apply {
            set(InstabugCustomTextPlaceHolder.Key.INVOCATION_HEADER, "Need help?")
        })
        assertEquals("Need help?", showDialog(null).getStringExtra("dialog_header_title"))
        SettingsManager.getInstance()!!.setCustomPlaceHolders(null)
    }

    private fun annotate(screenshot: Uri?): Activity {
        InvocationManager.getInstance().setPromptOptions(arrayListOf(option("Report a problem", subOptions = listOf(option("Crash", screenshot = true)))))
        val dialog = Robolectric.buildActivity(InstabugDialogActivity::class.java, showDialog(screenshot)).setup().get()
        assertEquals("How can we help?", dialog.findViewById<TextView>(R.id.instabug_invocation_dialog_title)!!.text.toString())
        // The list is looked up again on each pass. The first click on row 0 picks the parent, and
        // the second picks row 0 of the list then shown, the Crash sub-option that needs the
        // screenshot.
        repeat(2) {
            val list = dialog.findViewById<ListView>(R.id.instabug_invocation_dialog_items)!!
            list.performItemClick(null, 0, 0)
        }
        ShadowLooper.idleMainLooper()
        return dialog
    }

    @Test
    fun `an entry that needs the invocation's screenshot opens it to annotate, or says that it is missing`() {
        val app = startSdk()
        val file = File(app.cacheDir, "screenshot.png")
        // A real 40×30 PNG is written so the annotation screen has an image it can decode.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val shown = annotate(Uri.fromFile(file))
        val image = shown.findViewById<ImageView>(R.id.instabug_annotation_image)!!
        // The image loads off the test thread, so the looper is idled inside each poll.
        eventually { ShadowLooper.idleMainLooper(); image.drawable != null }
        assertEquals(View.GONE, shown.findViewById<View>(R.id.instabug_annotation_unavailable)!!.visibility)

        // The file never exists, so the screen shows the unavailable message and no image.
        val missing = annotate(Uri.fromFile(File(app.cacheDir, "gone.png")))
        val message = missing.findViewById<TextView>(R.id.instabug_annotation_unavailable)!!
        eventually { ShadowLooper.idleMainLooper(); message.visibility == View.VISIBLE }
        assertEquals("The screenshot is not available", message.text.toString())
        assertNull(missing.findViewById<ImageView>(R.id.instabug_annotation_image)!!.drawable)
    }

    @Test
    fun `the start clears the videos, bug and view hierarchy files of earlier reports`() {
        val directory = DiskUtils.getInstabugInternalDirectory(RuntimeEnvironment.getApplication())
        // The first four are expected to be deleted on start. keep.txt and logs/bug_3.txt must
        // remain.
        val files = listOf("videos/a.mp4", "auto_recording/b.mp4", "bug_1.png", "view_hierarchy_attachment_2.json", "keep.txt", "logs/bug_3.txt")
            .map { File(directory, it).apply { parentFile!!.mkdirs(); writeText("x") } }
        startSdk()
        eventually { files.take(4).none(File::exists) }
        assertTrue(files.drop(4).all(File::exists))
    }
}
