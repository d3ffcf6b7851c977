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
import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.sessionreplay.SessionReplayProviders;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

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
        if (context == applicationContext) return;
        if (applicationContext == null) {
            IBGCoreEventSubscriber.subscribe(SessionReplayProviders::onCoreEvent);
        }
        applicationContext = context;
        SettingsManager.init(context);
        DatabaseManager.init(context);
        InstabugInternalTrackingDelegate.getInstance().startTracking(application);
        CrashPlugin.start(application);
        ApmDependencies.start(application);
        BugPlugin.start(application);
        InstabugCore.startSession();
        InstabugCore.observeNetwork(context);
        FeaturesFetcher.fetch();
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
        return settings == null ? InstabugColorTheme.InstabugColorThemeLight : settings.getTheme();
    }
}
