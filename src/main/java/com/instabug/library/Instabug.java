/*
 * Static entry point that keeps the application context and starts the SDK's parts in a fixed
 * order. start stores the context and subscribes to core events on the first call only. It sets up
 * settings and the database before the tracking and feature plugins, then starts a session,
 * watches the network and fetches features. The fetch result comes back as a core event, which
 * onCoreEvent turns into logging and non-fatal settings. isEnabled and getApplicationContext read
 * the shared volatile context, which only start writes, under the class lock.
 */
package com.instabug.library;

import android.app.Application;
import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.apm.di.ApmDependencies;
import com.instabug.bug.BugPlugin;
import com.instabug.crash.CrashPlugin;
import com.instabug.library.core.FeaturesFetcher;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventSubscriber;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.internal.resolver.LoggingSettingsManager;
import com.instabug.library.internal.resolver.NonFatalsSettingsManager;
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.sessionreplay.SessionReplayProviders;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;
import com.instabug.library.util.InstabugSDKLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's start: the host app calls {@link #start(Application)} from its Application.
 */
public class Instabug {
    @Nullable
    private static volatile Context applicationContext;

    private Instabug() {
    }

    /**
     * Keeps the application context and sets the SDK's parts going; a later start with another
     * application moves the SDK to it.
     */
    public static synchronized void start(Application application) {
        Context context = application.getApplicationContext();
        // Starting again with the same context does nothing, so repeated calls don't restart any
        // part.
        if (context == applicationContext) return;
        // A later start with another application skips these, so each subscriber is registered
        // once and no event is handled twice.
        if (applicationContext == null) {
            IBGCoreEventSubscriber.subscribe(SessionReplayProviders::onCoreEvent);
            IBGCoreEventSubscriber.subscribe(Instabug::onCoreEvent);
        }
        // Set before the parts start, so isEnabled already returns true while they run.
        applicationContext = context;
        SettingsManager.init(context);
        DatabaseManager.init(context);
        InstabugInternalTrackingDelegate.getInstance().startTracking(application);
        CrashPlugin.start(application);
        ApmDependencies.start(application);
        BugPlugin.start(application);
        InstabugCore.startSession();
        InstabugCore.observeNetwork(context);
        // Runs on an IO thread, and its response reaches onCoreEvent as a FeaturesFetched event.
        FeaturesFetcher.fetch();
    }

    /**
     * Hands the "logging" and "non_fatals" objects of the features response to their settings; a
     * missing object clears them.
     */
    private static void onCoreEvent(IBGSdkCoreEvent event) {
        // Every other core event, Features.Updated included, is ignored here.
        if (!(event instanceof IBGSdkCoreEvent.FeaturesFetched)) return;
        try {
            JSONObject features = new JSONObject(((IBGSdkCoreEvent.FeaturesFetched) event).getResponse());
            LoggingSettingsManager.getInstance().updateSettings(features.optJSONObject("logging"));
            NonFatalsSettingsManager.getInstance().updateSettings(features.optJSONObject("non_fatals"));
        } catch (JSONException e) {
            InstabugSDKLogger.e("IBG-Core", "Couldn't read the features response", e);
        }
    }

    @Nullable
    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isEnabled() {
        return applicationContext != null;
    }

    public static InstabugColorTheme getTheme() {
        SettingsManager settings = SettingsManager.getInstance();
        // Before SettingsManager exists, the light theme is returned.
        return settings == null ? InstabugColorTheme.InstabugColorThemeLight : settings.getTheme();
    }
}
