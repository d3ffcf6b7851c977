/*
 * Builds one lifecycle notifier of the crash detectors and, through it, forwards to every detector
 * the SDK's start, the core's events and the app's moves between foreground and background. start
 * installs the early-crash handler, resets the crash preferences, subscribes to the core's events
 * once and registers itself for activity callbacks, then has the detectors run onInit before
 * onStart.
 */
package com.instabug.crash

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.instabug.commons.di.CommonsLocator
import com.instabug.commons.lifecycle.LifecycleNotifier
import com.instabug.commons.preferences.CrashPreferences
import com.instabug.crash.di.CrashLocator
import com.instabug.early_crash.EarlyCrashHandler
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable

/**
 * Joins the crash feature's detectors to the SDK: its start, the app coming to the foreground and
 * going to the background, and the core's events.
 */
internal object CrashPlugin : Application.ActivityLifecycleCallbacks {
    /**
     * Made on first use, in start at the latest, so the list of detectors is taken from
     * CrashLocator once, at that time.
     */
    private val notifier by lazy {
        LifecycleNotifier(CommonsLocator.getCoreScheduler()).apply {
            CrashLocator.getDetectors().forEach(::addObserver)
        }
    }
    private var subscription: IBGDisposable? = null

    /** Called by the start of the SDK with [application], after the activities' tracking. */
    @JvmStatic
    fun start(application: Application) {
        EarlyCrashHandler.start(application)
        CrashPreferences.reset()
        if (subscription == null) {
            subscription = IBGCoreEventSubscriber.subscribe { event -> notifier.notifyObservers { onCoreEvent(event) } }
        }
        application.registerActivityLifecycleCallbacks(this)
        notifier.notifyObservers { onInit(application) }
        notifier.notifyObservers { onStart(application) }
    }

    override fun onActivityStarted(activity: Activity) {
        // The core's count of started activities reads 1 after the first one starts, which marks
        // the app coming to the foreground; 0 after a stop marks it going to the background.
        if (InstabugCore.getStartedActivitiesCount() == 1) notifier.notifyObservers { onWake() }
    }

    override fun onActivityStopped(activity: Activity) {
        if (InstabugCore.getStartedActivitiesCount() == 0) notifier.notifyObservers { onSleep() }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
