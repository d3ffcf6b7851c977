package com.instabug.library.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.eventbus.AppStateEvent;
import com.instabug.library.core.eventbus.AppStateEventBus;
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;

import java.lang.ref.WeakReference;

/**
 * Follows the host app's activities, registered by the start: which one is in front and how many
 * are started. The app coming to the foreground or going to the background is posted on
 * {@link AppStateEventBus}; an app's activity coming to the front, that the SDK's screens may open
 * over, as {@link IBGSdkCoreEvent.ForegroundAvailable}.
 */
public class InstabugInternalTrackingDelegate implements Application.ActivityLifecycleCallbacks {
    private static final InstabugInternalTrackingDelegate INSTANCE = new InstabugInternalTrackingDelegate();

    /**
     * Weak, so a finished activity can be collected even while this still points at it.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * Activities between onStart and onStop. Going from 0 to 1 means foreground; going from 1 to 0
     * means background.
     */
    private int startedActivitiesCount;

    public static InstabugInternalTrackingDelegate getInstance() {
        return INSTANCE;
    }

    /** The resumed activity, if any. */
    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /** The activity the SDK shows its screens over. */
    @Nullable
    public Activity getTargetActivity() {
        return getCurrentActivity();
    }

    public int getStartedActivitiesCount() {
        return startedActivitiesCount;
    }

    /** Follows the given app from now on. */
    public void startTracking(Application application) {
        // Cleared first, so nothing from an app followed before is carried over.
        currentActivity = new WeakReference<>(null);
        if (startedActivitiesCount > 0) {
            // The activities of the app followed before are gone with it.
            AppStateEventBus.INSTANCE.post(new AppStateEvent.BackgroundAppStateEvent(System.currentTimeMillis()));
        }
        // Reset after the background event above, so the next started activity posts foreground.
        startedActivitiesCount = 0;
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Only the first started activity posts. For example, moving between two activities of the
        // app posts nothing, since the new one starts before the old one stops.
        if (++startedActivitiesCount == 1) {
            AppStateEventBus.INSTANCE.post(new AppStateEvent.ForegroundAppStateEvent(System.currentTimeMillis()));
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = new WeakReference<>(activity);
        // Posted only when InstabugCore reports the foreground as not busy.
        if (InstabugCore.isForegroundNotBusy()) {
            IBGCoreEventPublisher.INSTANCE.post(IBGSdkCoreEvent.ForegroundAvailable.INSTANCE);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Cleared only when the paused activity is the one held, so an activity resumed since then
        // is kept.
        if (currentActivity.get() == activity) currentActivity = new WeakReference<>(null);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The guard keeps the count from going below 0 on stops of activities that started before
        // startTracking reset it.
        if (startedActivitiesCount > 0 && --startedActivitiesCount == 0) {
            AppStateEventBus.INSTANCE.post(new AppStateEvent.BackgroundAppStateEvent(System.currentTimeMillis()));
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
