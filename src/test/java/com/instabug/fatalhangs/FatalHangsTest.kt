/*
 * Tests that the fatal-hangs feature saves a blocked main thread as a hang and uploads it only
 * once the network is back, and that it saves nothing when the features response turns crash
 * reporting off. Each test starts the SDK with a features JSON through startWithFeatures and
 * brings an Activity to the foreground. It then polls with eventually until the hang cache
 * (FatalHangsLocator.loadHangs) and the backend stub's received requests reach the expected state.
 * Each test ends by stopping the activity and calling idleDetectors, and the stub is closed after
 * every test.
 */
package com.instabug.fatalhangs

import android.app.Activity
import android.net.ConnectivityManager
import com.instabug.commons.di.CommonsLocator
import com.instabug.crash.idleDetectors
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.fatalhangs.di.FatalHangsLocator
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproConfigurations
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class FatalHangsTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub and sees no
     * requests from another.
     */
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    @Test
    fun `a main thread blocked in the foreground is saved as a fatal hang and sent once the network is active`() {
        // Crash reporting is not switched off here, so the fatal_hangs block decides. The second
        // test sets the opposite case.
        val app = startWithFeatures(backend, """{"crashes":{"fatal_hangs":{"enabled":true,"sensitivity":200}}}""")
        // This is set before idleDetectors, and the assertion that follows expects the repro proxy
        // to report screenshot capturing as on.
        SettingsManager.getInstance()!!.setReproConfigurations(ReproConfigurations(mapOf(2 to 2)))
        idleDetectors()
        assertTrue(CommonsLocator.getReproProxy().isReproScreenshotsCapturing)
        // The current active network is kept in online so it can be restored later. Clearing it
        // makes the SDK see no connection, so the hang stays cached instead of being sent.
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        val online = connectivityManager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)

        // From here on this test's thread, the main one, runs none of the tasks posted to it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // Polls until a hang has been saved. The next line checks that nothing was posted while
        // offline.
        eventually { FatalHangsLocator.loadHangs().isNotEmpty() }
        assertTrue(backend.received("/fatal_hangs").isEmpty())

        // Restoring the network info is paired with calling onAvailable on each registered network
        // callback, so any listener waiting for the network is told it is back.
        connectivity.setActiveNetworkInfo(online)
        connectivity.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        eventually { backend.received("/fatal_hangs").isNotEmpty() }
        // The main thread's stack trace contains this test class because the thread that was
        // blocked is this test's own thread.
        val mainThread = JSONObject(backend.received("/fatal_hangs").first().body).getJSONObject("main_thread")
        assertTrue(mainThread.getString("stack_trace").contains("FatalHangsTest"))
        // Once the upload succeeds, the hang is expected to be removed from the cache.
        eventually { FatalHangsLocator.loadHangs().isEmpty() }
        activity.stop()
        idleDetectors()
    }

    @Test
    fun `fatal hangs are off while crash reporting is, so a blocked main thread is no hang`() {
        // Crashes are disabled while fatal_hangs is enabled. The test expects the crash switch to
        // win.
        startWithFeatures(backend, """{"crashes":{"enabled":false,"fatal_hangs":{"enabled":true,"sensitivity":100}}}""")

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idleDetectors()
        // This is a fixed wait, because the expected outcome is that nothing happens and there is
        // no state to poll for.
        Thread.sleep(500)
        assertTrue(FatalHangsLocator.loadHangs().isEmpty() && backend.received("/fatal_hangs").isEmpty())
        activity.stop()
        idleDetectors()
    }
}
