/*
 * Decides when to open the onboarding screen over the app's current activity and launches it.
 * checkAutoShow waits ten seconds and then hands the stored state to showOnboardingForState, which
 * refuses to show in three cases: the SDK is disabled, the state is 2, or there are no usable
 * invocation events. If the app is in the background, showOnboardingForState waits for a session
 * to start. If the foreground is busy, it waits for a ForegroundAvailable event and then checks
 * for idle one second later. Every actual show goes through PresentationManager as a
 * ShowOnboardingRunnable. The single coreEventSubscription field is shared by all these paths, and
 * each path subscribes only while it is null.
 */
package com.instabug.bug.onboardingbugreporting.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.instabug.bug.invocation.InvocationManager
import com.instabug.bug.onboardingbugreporting.OnboardingActivity
import com.instabug.bug.settings.BugSettings
import com.instabug.library.Instabug
import com.instabug.library.PresentationManager
import com.instabug.library.core.InstabugCore
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent
import com.instabug.library.core.eventbus.eventpublisher.IBGDisposable
import com.instabug.library.diagnostics.IBGDiagnostics
import com.instabug.library.invocation.InstabugInvocationEvent
import com.instabug.library.settings.SettingsManager
import com.instabug.library.tracking.InstabugInternalTrackingDelegate
import com.instabug.library.util.InstabugSDKLogger
import com.instabug.library.util.threading.PoolProvider
import com.instabug.library.util.threading.defensiveLog
import com.instabug.library.util.threading.reportOOM

class WelcomeMessageManager : OnboardingMessageListener {
    /**
     * Holds the pending core-event subscription while a deferred show is waiting; while it is set,
     * a further background call to showOnboardingForState neither subscribes again nor shows.
     */
    private var coreEventSubscription: IBGDisposable? = null

    private fun reportShowFailure(
        state: Int
    ) {
        // The exception is never thrown; it only carries the message into the non-fatal report.
        val error = ActivityNotFoundException("OnboardingActivity")
        IBGDiagnostics.reportNonFatal(
            error,
            "Failed to show welcome message with state: ${state}\ndue to error at: \n${
                error.message.orEmpty()
            }"
        )
    }

    /**
     * Returns true unless the events array is null or is exactly one NONE entry. For example,
     * [NONE, SHAKE] gives true because its size is 2, and an empty array also gives true here,
     * which is why callers separately check that the size is not 0.
     */
    fun  hasInvocationEvent() : Boolean{
        if (InvocationManager.getInstance().getInvocationEvents() != null) {
            val invocationEvent: Array<InstabugInvocationEvent> = InvocationManager.getInstance().getInvocationEvents()
            if (invocationEvent.size != 1 || invocationEvent[0] != InstabugInvocationEvent.NONE) {
                return true
            }
        }
        return false
    }

    private fun createShowTask(
        state: Int
    ): Runnable {
        return ShowOnboardingRunnable(state, this)
    }

    fun showWelcomeMessage(
        state: Int
    ) {
        // If PresentationManager.getInstance() returns null, the show is silently dropped.
        PresentationManager.getInstance()?.show(createShowTask(state))
    }

    override fun checkAutoShow() {
        // A null SettingsManager counts as "do not auto-show".
        val shouldShow =
            SettingsManager.getInstance()?.shouldAutoShowOnboarding() == true
        InstabugSDKLogger.v(
            "IBG-BR", "Checking if should show welcome message, \n" +
                    "Should show $shouldShow, \n" +
                    "Welcome message state ${BugSettings.getInstance().getWelcomeMessageState()}"
        )
        if (shouldShow) {
            val looper = Looper.myLooper()
                ?: Looper.getMainLooper() // the calling thread may have no looper of its own
            // The events and state are read again after the 10000 ms delay, so changes made during
            // the wait decide the outcome.
            Handler(looper).postDelayed(
                {
                    if (InvocationManager.getInstance().getInvocationEvents() != null && InvocationManager.getInstance()
                            .getInvocationEvents().size != 0
                    ) {
                        // State 2 is the one showOnboardingForState logs as DISABLED; checking it
                        // here avoids that error log.
                        if (BugSettings.getInstance().getWelcomeMessageState() != 2 && hasInvocationEvent()) {
                            InstabugSDKLogger.v(
                                "IBG-BR",
                                "get welcome message " + BugSettings.getInstance().getWelcomeMessageState()
                            )
                            showOnboardingForState(
                                BugSettings.getInstance().getWelcomeMessageState()
                            )
                        }
                    }
                },
                10000
            )
        }
    }

    private fun canResolveIntent(activity: Activity, intent: Intent): Boolean {

        // From Android 13 onward the ResolveInfoFlags overload is used, while older versions use
        // the int flags overload. A null packageManager or an unresolved intent yields false on
        // both paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.packageManager?.resolveActivity(
                intent,
                PackageManager.ResolveInfoFlags.of(0L)
            )?.let {
                return true

            } ?: return false
        } else {
            if (activity.packageManager?.resolveActivity(
                    intent,
                    0
                ) != null
            ) {
                return true
            }
            return false
        }
    }

    override fun showOnboardingForState(state: Int) {
        if (!Instabug.isEnabled()) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "Cannot show intro message while SDK is Disabled"
            )
            return
        }
        if (state == 2) {
            InstabugSDKLogger.e(
                "IBG-BR",
                "Cannot show onboarding message while WelcomeMessageState is DISABLED"
            )
            return
        }

        if (InvocationManager.getInstance().getInvocationEvents() != null && InvocationManager.getInstance()
                .getInvocationEvents().size != 0 && hasInvocationEvent()
        ) {

            // In the background, the subscription reacts to the first "session" event only. It
            // shows the screen if that event is SessionStarted and the foreground is not busy, and
            // it disposes the subscription in every case, so any other session event cancels the
            // deferred show.
            if (!InstabugCore.isAppOnForeground() && coreEventSubscription == null) {
                coreEventSubscription = IBGCoreEventSubscriber.subscribe { event: IBGSdkCoreEvent ->
                    if (event.type == "session") {
                        if (event is IBGSdkCoreEvent.Session.SessionStarted &&
                            !InstabugCore.isForegroundBusy()
                        ) {
                            showWelcomeMessage(state)
                        }
                        disposeSubscription()
                    }
                }
                return
            }
            // Reached when the app is in the background but a subscription already exists, so
            // nothing more is done.
            if (!InstabugCore.isAppOnForeground()) return

            if (InstabugCore.isForegroundNotBusy()
            ) {
                showWelcomeMessage(
                    state
                )
            } else {
                // When the foreground is busy, the subscription stays active until
                // showWhenForegroundIdle succeeds and disposes it.
                if (coreEventSubscription == null) {
                    coreEventSubscription =
                        IBGCoreEventSubscriber.subscribe { event: IBGSdkCoreEvent ->
                            onForegroundAvailable(
                                state = state,
                                event = event
                            )
                        }
                }
            }
        } else {
            InstabugSDKLogger.e(
                "IBG-BR",
                "Cannot show onboarding message while invocation event is NONE"
            )
        }
    }

    fun showWhenForegroundIdle(state: Int) {
        // If the foreground is still busy, the subscription is kept so the next
        // ForegroundAvailable event retries.
        if (InstabugCore.isForegroundBusy()) {
            return
        }
        PoolProvider.postMainThreadTask(
            Runnable { showWelcomeMessage(state) }
        )
        disposeSubscription()
    }

    fun disposeSubscription() {
        // Calling this when nothing is subscribed does nothing.
        coreEventSubscription?.let {
            it.dispose()
            coreEventSubscription = null
        }
    }

    fun onForegroundAvailable(state: Int, event: IBGSdkCoreEvent) {
        // Other event types are ignored; after a ForegroundAvailable event it waits 1000 ms before
        // checking for idle.
        if (event is IBGSdkCoreEvent.ForegroundAvailable) {
            PoolProvider.postDelayedTask(
                {
                    showWhenForegroundIdle(
                        state = state
                    )
                }, 1000
            )
        }
    }

    /**
     * Captures the state and the manager so that PresentationManager can run the launch later.
     */
    private class ShowOnboardingRunnable(
        private val state: Int,
        private val manager: WelcomeMessageManager
    ) : Runnable {
        override fun run() {
            try {
                val activity =
                    InstabugInternalTrackingDelegate.getInstance()?.targetActivity

                // With no target activity, or one that is finishing, the show is skipped without a
                // failure report.
                if (activity != null && !activity.isFinishing) {

                    val onboardingIntent: Intent =
                        OnboardingActivity.newIntent(activity, state)
                    if (manager.canResolveIntent(activity, onboardingIntent)) {
                        activity.startActivity(onboardingIntent)
                    } else {
                        manager.reportShowFailure(state)
                    }
                }
            } catch (ex: Throwable) {
                // Every Throwable is caught so a failed launch does not propagate out of the
                // runnable; an OutOfMemoryError is also reported separately.
                defensiveLog(ex)
                if (ex is OutOfMemoryError) {
                    reportOOM(ex)
                }
            }
        }
    }
}
