/*
 * Robolectric tests that inflate the notification layout once per test instance. They check the
 * colours, backgrounds and typefaces that ChatNotificationStyler.applyTheme puts on the reply and
 * dismiss buttons, the sender name and the message. Each test first changes SettingsManager, by
 * setting a feature flag, a colour theme or an IBGTheme. applyTheme is called only after that,
 * because the checks expect it to read the settings current at the call.
 */
package com.instabug.chat.notification

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import com.instabug.library.InstabugColorTheme
import com.instabug.library.R
import com.instabug.library.model.IBGTheme
import com.instabug.library.settings.SettingsManager
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatNotificationStylerTest {
    /**
     * These fields start the SDK and inflate the view while the test instance is built, before any
     * test body runs.
     */
    private val app = startSdk()
    private val settings = SettingsManager.getInstance()!!
    private val view = LayoutInflater.from(app).inflate(R.layout.instabug_lyt_notification, null)
    private val reply = view.findViewById<Button>(R.id.replyButton)!!
    private val dismiss = view.findViewById<Button>(R.id.dismissButton)!!
    private val name = view.findViewById<TextView>(R.id.senderNameTextView)!!
    private val message = view.findViewById<TextView>(R.id.senderMessageTextView)!!

    @Test
    fun `the notification takes the dark colours and the custom font`() {
        // The custom font depends on this feature flag. The second test leaves the flag off and
        // gets no font.
        settings.setFeatureEnabled("CUSTOM_FONT", true)
        settings.theme = InstabugColorTheme.InstabugColorThemeDark
        ChatNotificationStyler.applyTheme(view)

        assertEquals(settings.primaryColor, reply.backgroundTintList!!.defaultColor)
        assertEquals(Color.WHITE, reply.currentTextColor)
        // The dismiss button takes a white tint, whereas the reply button takes the primary
        // colour.
        assertEquals(Color.WHITE, dismiss.backgroundTintList!!.defaultColor)
        assertEquals(0xFF9B9B9B.toInt(), dismiss.currentTextColor)
        assertEquals(Color.WHITE, name.currentTextColor)
        assertEquals(0xFFD7D7D7.toInt(), message.currentTextColor)
        assertEquals(0xFF424242.toInt(), (view.background as ColorDrawable).color)
        // The font is loaded after applyTheme, yet assertSame passes. So loadCustomFont returns
        // the very Typeface object that was set on the views.
        val font = ChatNotificationStyler.loadCustomFont(app)
        assertNotNull(font)
        assertSame(font, name.typeface)
        assertSame(font, reply.typeface)
    }

    @Test
    fun `a theme's colours and styles win over the defaults, and no font is loaded while the feature is off`() {
        // CUSTOM_FONT is not enabled in this test, so loadCustomFont gives null.
        assertNull(ChatNotificationStyler.loadCustomFont(app))
        // Only three theme fields are set. The message colour checked below therefore keeps its
        // default.
        settings.ibgTheme = IBGTheme(primaryTextColor = Color.RED, ctaTextStyle = Typeface.BOLD, backgroundColor = Color.YELLOW)
        ChatNotificationStyler.applyTheme(view)

        assertEquals(Color.RED, name.currentTextColor)
        // The IBGTheme sets no message colour, so this default remains.
        assertEquals(0xFF8A8A8F.toInt(), message.currentTextColor)
        assertEquals(Color.YELLOW, (view.background as ColorDrawable).color)
        // ctaTextStyle reaches the reply button as its typeface style.
        assertEquals(Typeface.BOLD, reply.typeface.style)
    }
}
