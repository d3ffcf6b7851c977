package com.instabug.bug

import android.content.Context
import com.instabug.bug.di.BugServiceLocator
import com.instabug.bug.onboardingbugreporting.utils.WelcomeMessageManager
import com.instabug.bug.preferences.BugPreferences
import com.instabug.bug.proactivereporting.configs.ProactiveReportingConfigKeys
import com.instabug.bug.utils.InternalFilesCleaner
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.frustratingexperience.FrustratingExperienceEventBus
import com.instabug.library.util.threading.PoolProvider
import org.json.JSONObject

/**
 * Joins the bug reporting to the SDK: its preferences follow the app, the report files of an
 * earlier run are cleared, the features response reaches the proactive reporting, the frustrating
 * experiences reach its manager, its repro settings reach the capturing proxy at the start and on
 * each repro state, and the welcome message shows on its own.
 */
internal object BugPlugin {
    /**
     * Set before subscribing, so a repeated start keeps a single subscription to each bus.
     */
    private var subscribed = false
    private val welcomeMessageManager = WelcomeMessageManager()

    /** Called by the start of the SDK with the app's [context]. */
    @JvmStatic
    fun start(context: Context) {
        // The preferences and the proactive flag are reset on every start, before the repro
        // settings are evaluated below.
        BugPreferences.reset()
        BugServiceLocator.getProactiveReportingConfigs().setEnabledFlag(false)
        if (!subscribed) {
            subscribed = true
            IBGCoreEventSubscriber.subscribe(::onCoreEvent)
            FrustratingExperienceEventBus.subscribe(BugServiceLocator.getProactiveReporter()::onFrustratingExperienceEvent)
        }
        // The cleanup is posted to an IO thread, so start returns before the files are gone.
        PoolProvider.postIOTask { InternalFilesCleaner.clearAll(context) }
        evaluateRepro()
        welcomeMessageManager.checkAutoShow()
    }

    private fun evaluateRepro() =
        BugServiceLocator.getReproCapturingProxy().evaluate(BugServiceLocator.getReproConfigurations())

    private fun onCoreEvent(event: IBGSdkCoreEvent) {
        if (event is IBGSdkCoreEvent.ReproState) evaluateRepro()
        if (event is IBGSdkCoreEvent.FeaturesFetched) {
            // A malformed response or a missing key hands null to the configurations instead of
            // throwing out of the event handler.
            val configs = runCatching { JSONObject(event.response).optJSONObject(ProactiveReportingConfigKeys.CONFIG_KEY) }
            BugServiceLocator.getProactiveConfigurations().handle(configs.getOrNull())
        }
    }
}
