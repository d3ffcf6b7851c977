/*
 * Tests survey and announcement display through SurveyDisplayManager, along with the survey cache
 * and dialog sizing. cacheSurvey writes rows straight into surveys_table, and
 * SurveyCache.getSurvey reads them back. A plain host Activity is started so that any screen the
 * SDK launches appears as its next started activity. Display calls start nothing until the main
 * looper is idled. SurveyDisplayManager is a shared instance with showing flags, which
 * closeScreens resets after every test so one test's open screen does not hold back the next.
 * dialogHeight applies qualifiers and a font scale, builds SurveyActivity, and reads either the
 * window height or SurveyDimensions.calculateDialogHeight.
 */
package com.instabug.survey

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import com.instabug.library.internal.storage.cache.db.DatabaseManager
import com.instabug.startSdk
import com.instabug.survey.announcements.models.Announcement
import com.instabug.survey.announcements.ui.activity.AnnouncementActivity
import com.instabug.survey.cache.SurveyCache
import com.instabug.survey.common.SurveyDimensions
import com.instabug.survey.common.SurveyDisplayManager
import com.instabug.survey.common.models.Localization
import com.instabug.survey.common.models.TargetingRules
import com.instabug.survey.models.Survey
import com.instabug.survey.ui.DialogPosition
import com.instabug.survey.ui.SurveyActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SurveysTest {

    /**
     * Targeting rules shared by two tests. The app_version primitive has no operator or value, and
     * the last test expects it to be left out of filteredPrimitiveTypes. The single show event at
     * timestamp 100 is one of the two show events expected in the second test.
     */
    private val rules = """{"primitive_types":[{"key":"os_version","value":"30","operator":"greater_than"},
        {"key":"app_version"}],"custom_attributes":[],"user_events":[{"key":"purchase","value":"2","operator":"equal"}],
        "events":[{"event_type":"show","timestamp":100}],"trigger":{"type":"events"},"frequency":{"reshow_interval":7},
        "operator":"or"}"""

    /**
     * Inserts a row with the id and the name "survey <id>", plus any extra columns. Int values are
     * stored as integers and everything else as its toString, so JSON objects end up in the row as
     * text.
     */
    private fun cacheSurvey(id: Int, vararg columns: Pair<String, Any>) {
        val values = ContentValues().apply {
            put("id", id)
            put("name", "survey $id")
            columns.forEach { (key, value) -> if (value is Int) put(key, value) else put(key, value.toString()) }
        }
        DatabaseManager.getInstance().openDatabase().insert("surveys_table", null, values)
    }

    /**
     * setup takes the activity through create, start and resume, so it is the resumed screen that
     * launches are made from.
     */
    private fun hostActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun closeScreens() {
        // Both flags are cleared because the manager is shared, and a flag left set would keep the
        // next test's screen from starting.
        SurveyDisplayManager.getInstance().setSurveyShowing(false)
        SurveyDisplayManager.getInstance().setAnnouncementShowing(false)
    }

    @Test
    fun queuedSurveysAndAnnouncementsAreShownOneAtATimeOverTheAppsScreen() {
        startSdk()
        val host = shadowOf(hostActivity())
        // Three items are queued: an unanswered announcement, an answered one, and survey 1.
        cacheSurvey(1)
        val answered = Announcement(2).apply { setAnswered(true) }
        SurveyDisplayManager.getInstance().showAnnouncement(Announcement(1))
        SurveyDisplayManager.getInstance().showAnnouncement(answered)
        SurveyDisplayManager.getInstance().showSurvey(SurveyCache.getSurvey(1))
        // Nothing starts before the main looper runs the queued work.
        assertNull(host.peekNextStartedActivity())

        ShadowLooper.idleMainLooper()
        // Only announcement 1 starts, with a showCount of 1. Neither the answered announcement nor
        // the survey starts while it is showing.
        val announcement = host.nextStartedActivity
        assertEquals(AnnouncementActivity::class.java.name, announcement.component!!.className)
        assertEquals(1, (announcement.getSerializableExtra("announcement") as Announcement).showCount)
        assertNull(host.nextStartedActivity)

        // Closing the announcement brings the app's screen back, and the survey starts over it.
        val closing = Robolectric.buildActivity(AnnouncementActivity::class.java, announcement).setup()
        closing.get().finish()
        closing.pause()
        val next = shadowOf(hostActivity())
        closing.stop().destroy()
        ShadowLooper.idleMainLooper()
        assertEquals(SurveyActivity::class.java.name, next.nextStartedActivity.component!!.className)
    }

    @Test
    fun aSurveyIsShownOnlyWhileItsCachedCopyIsUnanswered() {
        startSdk()
        val host = shadowOf(hostActivity())
        // Survey 1 is opted in, has an earlier answer and uses the shared rules. Survey 2 is
        // marked answered.
        cacheSurvey(1, "opt_in" to 1, "answers" to """["yes"]""", "targeting" to rules)
        cacheSurvey(2, "answered" to 1)
        // Survey 1 is read before the other calls, so the copy passed in is the cached one.
        val reshown = SurveyCache.getSurvey(1)!!
        // Survey 2 is answered and survey 3 was never cached, so neither starts; only survey 1 is
        // expected.
        SurveyDisplayManager.getInstance().showSurvey(SurveyCache.getSurvey(2))
        SurveyDisplayManager.getInstance().showSurvey(Survey(3))
        SurveyDisplayManager.getInstance().showSurvey(reshown)
        ShadowLooper.idleMainLooper()

        val intent = host.nextStartedActivity
        assertNull(host.nextStartedActivity)
        val shown = intent.getSerializableExtra("survey") as Survey
        assertEquals(1, shown.id)
        // The earlier answer is cleared for the reshow, because the last event in the rules is a
        // show. Survey 4 below, whose event is a dismiss, keeps its answers.
        assertEquals(listOf<String>(), shown.answers)
        // Two show events: the one from the rules plus one recorded for this display.
        assertEquals(listOf("show", "show"), shown.surveyEvents.map { it.type })
        assertEquals(1, shown.showCount)

        // The answers stay when the survey was dismissed last time; it shows once the first one closed.
        SurveyDisplayManager.getInstance().setSurveyShowing(false)
        cacheSurvey(4, "opt_in" to 1, "answers" to """["no"]""",
            "targeting" to """{"events":[{"event_type":"dismiss","timestamp":5}]}""")
        SurveyDisplayManager.getInstance().showSurvey(SurveyCache.getSurvey(4))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("no"), (host.nextStartedActivity.getSerializableExtra("survey") as Survey).answers)
    }

    /**
     * For PRIMARY the value is the height SurveyActivity set on its own window. Other positions
     * are computed by calculateDialogHeight for the built activity.
     */
    private fun dialogHeight(qualifiers: String, position: DialogPosition = DialogPosition.PRIMARY, fontScale: Float = 1f): Int {
        // Qualifiers and font scale must be set before the activity is built so its configuration
        // uses them. With mdpi one dp is one pixel, so heights come out in the qualifiers' dp
        // numbers.
        RuntimeEnvironment.setQualifiers(qualifiers)
        RuntimeEnvironment.setFontScale(fontScale)
        val intent = Intent(RuntimeEnvironment.getApplication(), SurveyActivity::class.java).putExtra("survey", Survey(1))
        val activity = Robolectric.buildActivity(SurveyActivity::class.java, intent).setup().get()
        if (position == DialogPosition.PRIMARY) return activity.window.attributes.height
        return SurveyDimensions.calculateDialogHeight(activity, position)
    }

    @Test
    fun theSurveyDialogTakesAShareOfTheScreenByDeviceOrientationAndPosition() {
        startSdk()
        // Primary heights without sw800dp: portrait 52%, so 1000 * 52 / 100 = 520. A font scale of
        // 1.5 makes that 780. Landscape is 75%, so 400 gives 300.
        assertEquals(1000 * 52 / 100, dialogHeight("w400dp-h1000dp-port-mdpi"))
        assertEquals((1000 * 52 / 100 * 1.5f).toInt(), dialogHeight("w400dp-h1000dp-port-mdpi", fontScale = 1.5f))
        assertEquals(400 * 75 / 100, dialogHeight("w1000dp-h400dp-land-mdpi"))
        // With sw800dp the primary share is 45% in portrait (1200 gives 540) and 60% in landscape
        // (800 gives 480).
        assertEquals(1200 * 45 / 100, dialogHeight("sw800dp-w800dp-h1200dp-port-mdpi"))
        assertEquals(800 * 60 / 100, dialogHeight("sw800dp-w1200dp-h800dp-land-mdpi"))
        // Secondary: sw800dp landscape 80%, landscape without sw800dp 95%, portrait without
        // sw800dp 88%.
        assertEquals(800 * 80 / 100, dialogHeight("sw800dp-w1200dp-h800dp-land-mdpi", DialogPosition.SECONDARY))
        assertEquals(400 * 95 / 100, dialogHeight("w1000dp-h400dp-land-mdpi", DialogPosition.SECONDARY))
        assertEquals(1000 * 88 / 100, dialogHeight("w400dp-h1000dp-port-mdpi", DialogPosition.SECONDARY))
        // Tertiary: sw800dp landscape 40% and portrait 25%; without sw800dp, landscape 45% and
        // portrait 38%.
        assertEquals(800 * 40 / 100, dialogHeight("sw800dp-w1200dp-h800dp-land-mdpi", DialogPosition.TERTIARY))
        assertEquals(1200 * 25 / 100, dialogHeight("sw800dp-w800dp-h1200dp-port-mdpi", DialogPosition.TERTIARY))
        assertEquals(400 * 45 / 100, dialogHeight("w1000dp-h400dp-land-mdpi", DialogPosition.TERTIARY))
        assertEquals(1000 * 38 / 100, dialogHeight("w400dp-h1000dp-port-mdpi", DialogPosition.TERTIARY))
    }

    @Test
    fun surveyModelsGoThroughJsonAndTheCacheUnchanged() {
        startSdk()
        // The shared rules are parsed and then stored in the row as TargetingRules.toJson output,
        // so the cache read goes through both directions.
        val targeting = TargetingRules.parse(rules)
        val localization = Localization().apply {
            isLocalized = true
            currentLocale = "ar"
            locales = listOf("en", "ar")
        }
        // toJson fills the JSONObject it is given.
        val localizationJson = JSONObject().also { localization.toJson(it) }
        // An enabled value of 0 makes shouldShow return false.
        cacheSurvey(7, "enabled" to 0, "targeting" to targeting.toJson(), "localization" to localizationJson)

        val cached = SurveyCache.getSurvey(7)!!
        assertEquals("survey 7", cached.name)
        assertEquals(false, cached.shouldShow())
        // Both sides go through JSONObject.toString, so the line breaks and spaces in the rules
        // literal do not affect the comparison.
        assertEquals(JSONObject(rules).toString(), TargetingRules.toJsonObject(cached.targeting).toString())
        assertEquals(listOf("en", "ar"), cached.localization.locales)
        assertEquals("ar", cached.localization.currentLocale)
        assertEquals(true, cached.localization.isLocalized)
        // Only the os_version rule is listed; app_version, which has no operator or value, is
        // filtered out.
        assertEquals(listOf("(key: os_version) greater_than (value: 30)"),
            cached.targeting.filteredPrimitiveTypes.map { it.toString() })
        // An id with no row reads back as null.
        assertNull(SurveyCache.getSurvey(8))
    }
}
