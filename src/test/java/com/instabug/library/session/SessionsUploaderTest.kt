/*
 * Tests SessionsUploader.sendSessions against the backend stub. A batch is posted to /sessions
 * with its common keys and session list, and a 500 answer reaches onFailed. send stores whichever
 * callback fires in result and returns it right after the call. The callback must therefore have
 * run before sendSessions returns; otherwise result is null and the checks fail.
 */
package com.instabug.library.session

import com.instabug.library.model.session.SessionsBatchDTO
import com.instabug.library.networkv2.RequestResponse
import com.instabug.library.networkv2.request.Request
import com.instabug.startSdk
import com.instabug.stubs.BackendStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionsUploaderTest {
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    private fun send(): Any? {
        val app = startSdk(backend)
        var result: Any? = null
        SessionsUploader.getInstance(app).sendSessions(
            SessionsBatchDTO(mapOf("app_version" to "1.0"), listOf(mapOf("id" to "s1", "duration" to 12))),
            object : Request.Callbacks<RequestResponse, Throwable> {
                override fun onSucceeded(response: RequestResponse) { result = response }
                override fun onFailed(error: Throwable) { result = error }
            })
        return result
    }

    @Test
    fun `a batch of sessions is posted to the backend`() {
        // The cast throws if the callback passed back a Throwable instead of a response.
        assertEquals(200, (send() as RequestResponse).responseCode)
        val sent = JSONObject(backend.received("/sessions").single().body)
        // The batch's common map is sent under common_keys, and its sessions under the sessions
        // array.
        assertEquals("1.0", sent.getJSONObject("common_keys").getString("app_version"))
        assertEquals("s1", sent.getJSONArray("sessions").getJSONObject(0).getString("id"))
    }

    @Test
    fun `a refused batch is reported as a failure`() {
        // The 500 answer is set before send, so the request is refused and onFailed stores the
        // error.
        backend.respond("/sessions", 500, "{}")
        assertTrue(send() is Throwable)
    }
}
