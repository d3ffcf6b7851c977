/*
 * Exercises the background-ANR plugin under Robolectric in three ways: a full run against a
 * stubbed backend, the trace parser alone, and a direct migration of earlier sessions. The private
 * helpers seed the state the plugin reads: a stored bg_anr switch in shared preferences, an
 * earlier session directory under crashes/<name> with its start-time marker and baseline trace,
 * and process-exit records in the shadowed ActivityManager. links reads the session_incidents
 * table back by session id. The seeding has to come before the SDK or the migrator runs, because
 * those read the seeded state.
 */
package com.instabug.bganr

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import com.instabug.anr.cache.AnrCache
import com.instabug.bug.di.BugServiceLocator
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.models.Incident
import com.instabug.crash.CrashReporting
import com.instabug.crash.idleDetectors
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.startWithFeatures
import com.instabug.eventually
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.internal.storage.DiskUtils
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.library.sessionV3.sync.noneFilter
import com.instabug.library.settings.SettingsManager
import com.instabug.library.visualusersteps.ReproConfigurations
import com.instabug.startSdk
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BgAnrTest {
    private val backend = BackendStub()
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The same trace text is fed as the ANR exit's trace and read directly by the parser test;
     * `!!` fails construction if the resource is absent.
     */
    private val trace = javaClass.getResource("/bganr/anr-trace.txt")!!.readText()
    /**
     * Every session start and exit timestamp is an offset from this one instant, so only their
     * relative order matters.
     */
    private val now = System.currentTimeMillis()

    @After
    fun stop() = backend.close()

    /** The bg_anr switch as an earlier run of the app stored it. */
    private fun switchStoredOn() =
        app.getSharedPreferences("instabug_crash", Context.MODE_PRIVATE).edit().putBoolean("bg_anr_available", true).commit()

    /** An earlier session of the app, started at [startTime], with its baseline trace file. */
    private fun earlierSession(name: String, startTime: Long): File {
        // The directory name is the session id that links() and the migration results refer to.
        val session = File(DiskUtils.getInstabugInternalDirectory(app), "crashes/$name")
        File(session, "bg_anr").mkdirs()
        // The start time is carried only in the file name "<startTime>-sst"; the file itself is
        // empty.
        File(session, "$startTime-sst").createNewFile()
        // This empty baseline is what BgAnrCacheDirectory.findBaselineTraceFile can locate for the
        // session.
        File(session, "bg_anr/trace-bl.txt").createNewFile()
        return session
    }

    /** The platform records an exit of the app's process at [timestamp]; an ANR keeps the trace. */
    private fun exit(timestamp: Long, reason: Int = ApplicationExitInfo.REASON_ANR) {
        // IMPORTANCE_CACHED marks the recorded process as a cached, non-foreground one.
        val builder = ApplicationExitInfoBuilder.newBuilder().setReason(reason).setTimestamp(timestamp)
            .setImportance(IMPORTANCE_CACHED)
        // Only ANR records get a trace stream, so the REASON_CRASH exit in the migration test
        // carries none.
        if (reason == ApplicationExitInfo.REASON_ANR) builder.setTraceInputStream(trace.byteInputStream())
        // The shadow appends the record to the exit history the ActivityManager reports for the
        // app.
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).addApplicationExitInfo(builder.build())
    }

    /** Each incident type linked to the session, with its incident's id and whether it is settled. */
    private fun links(sessionId: String) = DatabaseManager.getInstance().openDatabase()
        .rawQuery("SELECT incident_type, incident_id, validated FROM session_incidents WHERE session_id = ?", arrayOf(sessionId))
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to (c.getString(1) to c.getInt(2)) else null }.toMap() }

    @Test
    fun `the plugin follows the bg_anr switch and the repro modes and reports the ANRs found`() {
        // The switch is stored before the start, and the features JSON "{}" at 89 does not mention
        // bg_anr, so the stored value is the one in effect.
        switchStoredOn()
        // The session began 60 s ago and the ANR exit at 85 is 30 s ago, so the exit falls inside
        // this session.
        val earlier = earlierSession("earlier", now - 60_000)
        exit(now - 30_000)
        // The id in this response comes back as serverToken in the sent-crash callback checked at
        // 100.
        backend.respond("/crashes", 200, """{"id":"anr-1"}""")
        val metadata = mutableListOf<CrashMetadata>()
        CrashReporting.setOnCrashSentCallback { metadata.add(it) }
        startWithFeatures(backend, "{}")

        Robolectric.buildActivity(Activity::class.java).setup()

        // Migration and upload do not finish on the test thread, so the result is polled.
        eventually { backend.received("/crashes").isNotEmpty() }
        val sent = JSONObject(backend.received("/crashes").single().body)
        assertEquals("BG_ANR", sent.getString("type"))
        assertEquals("background", sent.getString("app_status"))
        // The report's stack trace starts with the top frame of the main thread in the trace
        // resource.
        assertTrue(sent.getJSONObject("error").getString("stackTrace").startsWith("at com.example.host.CartRepository.save"))
        eventually { AnrCache.getAll().isEmpty() }
        eventually { metadata.isNotEmpty() }
        assertEquals(listOf("anr-1", "ANRError", "BG_ANR"), metadata.single().let { listOf(it.serverToken, it.name, it.type) })
        // The callback is cleared so it does not keep collecting in later work.
        CrashReporting.setOnCrashSentCallback(null)
        // getValue throws if the earlier session has no BG_ANR link; a validated value of 1 means
        // the link is settled with the uploaded incident's id.
        val (anrId, settled) = links("earlier").getValue(Incident.Type.BG_ANR.name)
        assertEquals(1, settled)
        assertTrue(anrId != null)
        assertSame(noneFilter, InstabugCore.getV3SessionDataReadiness())
        assertFalse("the migrated session is cleansed", earlier.exists())
        val running = InstabugCore.getRunningSession()!!.id
        // The running session gets an unsettled BG_ANR link with no incident id yet, (null, 0).
        assertEquals(null to 0, links(running).getValue(Incident.Type.BG_ANR.name))
        // A fresh baseline trace is written for the running session while the switch is on.
        val baseline = File(DiskUtils.getInstabugInternalDirectory(app), "crashes/$running/bg_anr/trace-bl.txt")
        assertTrue(baseline.exists())

        // Bug reporting asks for no capture, so the proxy follows the ANRs' modes alone.
        BugServiceLocator.getReproConfigurations().setReproEnabled(false)
        // The map entry 3 to 2 turns screenshot capture on; 3 to 1 at 117 keeps steps on and
        // screenshots off. Each change needs idleDetectors() before the proxy is read.
        SettingsManager.getInstance()!!.setReproConfigurations(ReproConfigurations(mapOf(3 to 2)))
        idleDetectors()
        assertTrue(CommonsLocator.getReproProxy().isReproScreenshotsCapturing)
        SettingsManager.getInstance()!!.setReproConfigurations(ReproConfigurations(mapOf(3 to 1)))
        idleDetectors()
        assertFalse(CommonsLocator.getReproProxy().isReproScreenshotsCapturing)
        assertTrue(CommonsLocator.getReproProxy().isReproStepsCapturing)

        // Publishing features with bg_anr false switches the plugin off during the run. The
        // baseline folder is then removed, and both links of the running session settle with no
        // incident, (null, 1).
        IBGCoreEventPublisher.post(IBGSdkCoreEvent.FeaturesFetched("""{"crashes":{"bg_anr":false}}"""))

        eventually { !baseline.parentFile!!.exists() }
        eventually { links(running).getValue(Incident.Type.BG_ANR.name) == null to 1 }
        assertEquals(null to 1, links(running).getValue(Incident.Type.ANR.name))
    }

    @Test
    fun `an ANR trace is read into its threads and frames within the frame limits`() {
        // The parser is given two limits, 9 and 5. With these, the main thread keeps 5 lines and 6
        // frames are reported dropped.
        val (rendered, dropped) = TraceParser().parseTraceLimited(trace.byteInputStream(), "msg", "exc", 9, 5)

        val threads = (0 until rendered.threads.length()).map(rendered.threads::getJSONObject)
        assertEquals(listOf("main", "Signal Catcher", "sync-worker"), threads.map { it.getString("threadName") })
        assertEquals(listOf("Blocked", "Runnable", "Sleeping"), threads.map { it.getString("threadState") })
        assertEquals(listOf(true, false, false), threads.map { it.getBoolean("isMain") })
        val mainFrames = threads[0].getString("stackTrace").lines()
        assertEquals(5, mainFrames.size)
        // Lock-wait lines are kept verbatim and count as frame lines of the main thread.
        assertEquals("- waiting to lock <0x0b3f1a22> (a java.lang.Object) held by thread 3", mainFrames[1])
        assertEquals(3, threads[1].getString("stackTrace").lines().size)
        assertEquals(listOf("at java.lang.Thread.sleep(Native method)"), threads[2].getString("stackTrace").lines())
        assertEquals(6, dropped)
        // The report's top-level error reuses the main thread's rendered stack trace.
        assertEquals(threads[0].getString("stackTrace"), rendered.error.getString("stackTrace"))
        assertEquals("exc", rendered.error.getString("exception"))
    }

    @Test
    fun `the earlier sessions' background ANRs become stored incidents of their sessions`() {
        switchStoredOn()
        // The SDK is started first and the migrator is called directly at 157, so seeding after
        // the start is enough here.
        startSdk()
        val older = earlierSession("older", now - 60_000)
        val newer = earlierSession("newer", now - 20_000)
        // Older starts at -60 s and its ANR is at -50 s; newer starts at -20 s with an ANR at -15
        // s and a crash at -10 s. Only the -50 s exit shows up in migratedIds and the cache.
        exit(now - 50_000)
        exit(now - 15_000)
        exit(now - 10_000, ApplicationExitInfo.REASON_CRASH)

        val result = AnrModules.anrV2Migrator.migrateSessions(app)

        val anr = AnrCache.getAll().single()
        assertEquals(listOf(anr.metadata.uuid), result.anrModels.map { it.metadata.uuid })
        assertEquals(setOf("older", "newer"), result.sessionIds.toSet())
        assertEquals(listOf(now - 50_000), result.migratedIds)
        assertEquals("older", anr.sessionId)
        assertEquals(Incident.Type.BG_ANR, anr.type)
        assertEquals("v2", anr.version)
        val error = JSONObject(anr.errorJson!!).getJSONObject("error")
        assertEquals("ANRError", error.getString("name"))
        assertTrue(error.getString("stackTrace").startsWith("at com.example.host.CartRepository.save"))
        // The migrated ANR's full trace is copied into trace-mig.txt inside the older session's
        // bg_anr folder.
        assertEquals(trace, File(older, "bg_anr/trace-mig.txt").readText())
        assertTrue("a session whose process crashed last has no ANR", File(newer, "bg_anr/trace-mig.txt").exists())
        // After migration, no baseline trace is found for the newer session.
        assertNull(BgAnrCacheDirectory.findBaselineTraceFile(newer))
    }
}
