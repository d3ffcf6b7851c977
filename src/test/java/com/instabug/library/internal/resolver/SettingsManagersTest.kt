/*
 * Tests the logging and non-fatals settings managers. Values passed to updateSettings are stored
 * and reach InstabugSDKLogger, and null clears them. The logging tests write into the logs
 * directory under the SDK's internal directory and expect level 0 to delete the files there. They
 * poll for that with eventually because the deletion can finish after the triggering call returns.
 * The second test follows the same path from a features response served by the backend stub and
 * fetched again with FeaturesFetcher.fetch.
 */
package com.instabug.library.internal.resolver

import com.instabug.crash.idleDetectors
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.library.core.FeaturesFetcher
import com.instabug.library.internal.dataretention.files.FilesDisposal
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.startSdk
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsManagersTest {
    @Test
    fun `logging settings reach the logger and level 0 disposes the log files`() {
        val app = startSdk()
        // The logs directory is created and given a file so that the disposal has something to
        // remove.
        val log = File(File(DiskUtils.getInstabugInternalDirectory(app), FilesDisposal.LOGS_DIRECTORY).apply { mkdirs() }, "log.txt")
        log.writeText("entry")
        val manager = LoggingSettingsManager.getInstance()

        manager.updateSettings(JSONObject("""{"level":2}"""))
        assertEquals(2, manager.settings.level)
        assertEquals(2, InstabugSDKLogger.getDiskLoggingLevel())
        // A nonzero level leaves existing log files in place.
        assertTrue(log.exists())

        // Passing null resets the disk logging level to 0, which then removes the log files.
        manager.updateSettings(null)
        assertEquals(0, InstabugSDKLogger.getDiskLoggingLevel())
        eventually { !log.exists() }
    }

    @Test
    fun `a features response's logging level writes log calls to the log file, and level 0 removes it`() {
        BackendStub().use { backend ->
            val app = startWithFeatures(backend, """{"logging":{"level":1}}""")
            // The test expects the logger to write to sdk.log in the logs directory.
            val log = File(File(DiskUtils.getInstabugInternalDirectory(app), FilesDisposal.LOGS_DIRECTORY), "sdk.log")
            InstabugSDKLogger.w("IBG-Test", "entry")
            // Waits until the warning has been written in full, meaning the file ends with the
            // "\n\r" terminator the test expects after each entry.
            eventually { log.exists() && log.readText().endsWith("\n\r") }

            // The next fetch is answered with level 0, which should delete the log file.
            backend.respond("/features", 200, """{"logging":{"level":0}}""")
            FeaturesFetcher.fetch()
            eventually { !log.exists() }
            // The crash detectors take the response too: the test ends when they are done with it.
            idleDetectors()
        }
    }

    @Test
    fun `non-fatals settings are stored and stay cleared once cleared`() {
        startSdk()
        val manager = NonFatalsSettingsManager.getInstance()
        manager.updateSettings(JSONObject("""{"enabled":true}"""))
        assertTrue(manager.settings.isEnabled)

        // After null, the settings read back as null, not as a default object.
        manager.updateSettings(null)
        assertNull(manager.settings)
    }
}
