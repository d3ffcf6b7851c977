/*
 * Checks how CrashMetadataMapper builds CrashMetadata from an AnrModel and from a CrashModel. The
 * expected values are given in constructor order: id or token, error name, type label, message,
 * user attributes, and a final flag.
 */
package com.instabug.commons.metadata

import com.instabug.anr.model.AnrModel
import com.instabug.commons.models.Incident
import com.instabug.crash.models.CrashMetadata
import com.instabug.crash.models.CrashModel
import com.instabug.library.model.State
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CrashMetadataMapperTest {
    private val mapper = CrashMetadataMapper()

    @Test
    fun `an ANR is foreground or background by its state, with a fixed message when it has none`() {
        // An appStatus of "foreground" gives the "ANR" label and a final flag of true. With no
        // state, the next model gets "BG_ANR" and false.
        val foreground = AnrModel().apply {
            errorJson = """{"error":{"exception":"main blocked"}}"""
            state = State().apply { appStatus = "foreground"; userAttributes = """{"plan":"pro"}""" }
            // The temporary server token becomes the first field, and the userAttributes JSON
            // becomes a map.
            temporaryServerToken = "rate-limited-1"
        }

        assertEquals(
            CrashMetadata("rate-limited-1", "ANRError", "ANR", "main blocked", mapOf("plan" to "pro"), true),
            mapper.createAnrMetadata(foreground)
        )
        assertEquals(
            CrashMetadata(null, "ANRError", "BG_ANR", "Application Not Responding for at least 5000 ms.", null, false),
            mapper.createAnrMetadata(AnrModel().apply { errorJson = """{"error":{"exception":" "}}""" })
        )
    }

    @Test
    fun `a non-fatal is labelled as such and a crash without error has an empty name`() {
        // The non-fatal type gives the "Non-Fatal" label. The error's name and message fill their
        // fields, and crashId fills the first field.
        val nonFatal = CrashModel(Incident.Type.NonFatalCrash, """{"error":{"name":"E","message":"m"}}""", null)
            .apply { crashId = "c-2" }

        assertEquals(CrashMetadata("c-2", "E", "Non-Fatal", "m", null, false), mapper.createCrashMetadata(nonFatal))
        // With no error JSON, the name is an empty string and the message is null.
        assertEquals(
            CrashMetadata(null, "", "Crash", null, null, false),
            mapper.createCrashMetadata(CrashModel(Incident.Type.FatalCrash, null, null))
        )
    }
}
