/*
 * Tests the new feature request form in FeaturesRequestActivity against a backend stub. It covers
 * the field hints, how validation enables the submit button, the JSON body that is sent, and what
 * happens when the request is refused. open starts the SDK, applies the email-required setting
 * before building the activity, and idles the main looper so pending UI work runs. The extension
 * helpers type into fields, fetch input layouts and find the submit view. send clicks submit, then
 * waits for the request to arrive and for the progress dialog to close.
 */
package com.instabug.featuresrequest.ui.newfeature

import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.instabug.eventually
import com.instabug.featuresrequest.R
import com.instabug.featuresrequest.settings.FeaturesRequestSettings
import com.instabug.featuresrequest.ui.FeaturesRequestActivity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewFeatureFragmentTest {
    private val backend = BackendStub()

    @After
    fun stop() = backend.close()

    private fun open(emailRequired: Boolean = false): FeaturesRequestActivity {
        startSdk(backend)
        // The setting is applied before the activity is built. The hints checked afterwards,
        // "Email" or "Email*", follow it.
        FeaturesRequestSettings.getInstance().setEmailRequired(emailRequired)
        return Robolectric.buildActivity(FeaturesRequestActivity::class.java).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    /**
     * The !! makes a missing view fail the test right away at this call.
     */
    private fun FeaturesRequestActivity.type(id: Int, text: String) = findViewById<TextView>(id)!!.setText(text)
    private fun FeaturesRequestActivity.layout(id: Int) = findViewById<TextInputLayout>(id)!!
    /**
     * The submit view is found by its tag, which is the positive button's string resource id,
     * searched from the window's decor view. It is a getter, so every read looks the view up again
     * and reflects its current enabled state.
     */
    private val FeaturesRequestActivity.submit
        get() = window.decorView.findViewWithTag<TextView>(R.string.feature_requests_new_positive_button)!!

    private fun FeaturesRequestActivity.send() {
        submit.performClick()
        // The dialog is already showing right after the click, before the request completes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        eventually { backend.received("/feature_requests").isNotEmpty() }
        // Each poll idles the main looper first so that tasks posted to the main thread, including
        // the one that closes the dialog, get to run.
        eventually { ShadowLooper.idleMainLooper(); !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun `a filled form is sent to the backend, then the screen closes`() {
        val activity = open()
        // The asterisk marks the title as required. By default the email is not required, and an
        // empty form keeps submit disabled.
        assertEquals("Title*", activity.layout(R.id.input_layout_title).hint)
        assertEquals("Email", activity.layout(R.id.email_text_input_layout).hint)
        assertFalse(activity.submit.isEnabled)

        activity.type(R.id.input_title, "Dark mode")
        activity.type(R.id.input_description, "Easier on the eyes")
        activity.type(R.id.input_name, "Ann")
        activity.type(R.id.input_email, "ann@example.com")
        assertTrue(activity.submit.isEnabled)
        activity.send()

        // single() also fails the test if the form sent more than one request.
        val sent = JSONObject(backend.received("/feature_requests").single().body)
        assertEquals("Dark mode", sent.getString("title"))
        assertEquals("Easier on the eyes", sent.getString("description"))
        assertEquals("Ann", sent.getString("name"))
        assertEquals("ann@example.com", sent.getString("email"))
        // After a successful send, the screen finishes.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `a blank title and, when the settings require it, a missing or bad email keep the form from sending`() {
        val activity = open(emailRequired = true)
        // When email is required, its hint gains the asterisk.
        assertEquals("Email*", activity.layout(R.id.email_text_input_layout).hint)
        activity.type(R.id.input_title, "Dark mode")
        // A title alone is not enough while the required email is empty.
        assertFalse(activity.submit.isEnabled)
        // An incomplete address such as "ann@" puts an error on the email layout and keeps submit
        // off.
        activity.type(R.id.input_email, "ann@")
        assertEquals("Enter a valid email", activity.layout(R.id.email_text_input_layout).error)
        assertFalse(activity.submit.isEnabled)
        activity.type(R.id.input_email, "ann@example.com")
        // A valid address clears the error back to null.
        assertNull(activity.layout(R.id.email_text_input_layout).error)
        assertTrue(activity.submit.isEnabled)

        // A title made only of spaces counts as blank and brings back the required-field error.
        activity.type(R.id.input_title, "   ")
        assertEquals("This field is required", activity.layout(R.id.input_layout_title).error)
        assertFalse(activity.submit.isEnabled)
    }

    @Test
    fun `a refused request shows its message and keeps the form open`() {
        // The 500 answer is registered before the form opens, so the send below is refused.
        backend.respond("/feature_requests", 500, "{}")
        val activity = open()
        activity.type(R.id.input_title, "Dark mode")
        activity.send()

        // A refused send shows a toast with the failure text and leaves the activity open.
        assertEquals("Your feature request could not be sent", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }
}
