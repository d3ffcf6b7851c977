package com.instabug.library.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.diagnostics.IBGDiagnostics;
import com.instabug.library.model.common.Session;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.tracking.InstabugInternalTrackingDelegate;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

/**
 * The core API that the SDK's features call.
 */
public final class InstabugCore {
    @Nullable
    private static volatile Session runningSession;
    /**
     * Until a feature sets a filter, every waiting session counts as ready, as the ids come back
     * as given.
     */
    private static volatile Function1<List<String>, List<String>> sessionDataReadiness = ids -> ids;

    private InstabugCore() {
    }

    /** Starts a new session and tells the SDK's features. */
    public static void startSession() {
        // A new random id per session; the Session returns this captured id, so it stays fixed for
        // the session's life.
        final String id = UUID.randomUUID().toString();
        runningSession = () -> id;
        // Posted after runningSession is set, so subscribers already see the new session.
        IBGCoreEventPublisher.INSTANCE.post(IBGSdkCoreEvent.Session.SessionStarted.INSTANCE);
    }

    /** Tells the SDK's features each time the network becomes available. */
    public static void observeNetwork(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // Without a connectivity service no network events are ever posted.
        if (connectivity == null) return;
        // Each call registers one more callback, and every registered callback posts its own
        // event.
        connectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                IBGCoreEventPublisher.INSTANCE.post(IBGSdkCoreEvent.NetworkActivated.INSTANCE);
            }
        });
    }

    @Nullable
    public static Session getRunningSession() {
        return runningSession;
    }

    public static int getStartedActivitiesCount() {
        return InstabugInternalTrackingDelegate.getInstance().getStartedActivitiesCount();
    }

    public static boolean isAppOnForeground() {
        // Foreground means at least one started activity; zero means background.
        return getStartedActivitiesCount() > 0;
    }

    public static void reportError(Throwable throwable, String message) {
        IBGDiagnostics.reportNonFatal(throwable, message);
    }

    /** Whether the named feature is on; off before the SDK has started. */
    public static boolean isFeatureEnabled(String featureName) {
        SettingsManager settings = SettingsManager.getInstance();
        return settings != null && settings.isFeatureEnabled(featureName);
    }

    @Nullable
    public static String getEnteredEmail() {
        // Before the SDK starts there are no settings: these getters give null and the setters
        // drop the value.
        SettingsManager settings = SettingsManager.getInstance();
        return settings == null ? null : settings.getEnteredEmail();
    }

    public static void setEnteredEmail(@Nullable String email) {
        SettingsManager settings = SettingsManager.getInstance();
        if (settings != null) settings.setEnteredEmail(email);
    }

    @Nullable
    public static String getEnteredUsername() {
        SettingsManager settings = SettingsManager.getInstance();
        return settings == null ? null : settings.getEnteredUsername();
    }

    public static void setEnteredUsername(@Nullable String username) {
        SettingsManager settings = SettingsManager.getInstance();
        if (settings != null) settings.setEnteredUsername(username);
    }

    @Nullable
    public static String getPushNotificationToken() {
        SettingsManager settings = SettingsManager.getInstance();
        return settings == null ? null : settings.getPushNotificationToken();
    }

    /**
     * Told by the features that add data to the sessions which of the sessions waiting to be sent
     * have all of it (a filter of their ids, see {@code sessionV3.sync}).
     */
    public static void notifyV3SessionDataReadiness(Function1<List<String>, List<String>> filter) {
        // Replaces any earlier filter; only the last one set is used.
        sessionDataReadiness = filter;
    }

    public static Function1<List<String>, List<String>> getV3SessionDataReadiness() {
        return sessionDataReadiness;
    }

    /** The locale of the SDK's screens: the app's. */
    public static Locale getLocale(Context context) {
        // The first of the configuration's locales, the user's top preference.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** Whether one of the SDK's own screens is in front, so no other may open over it. */
    public static boolean isForegroundBusy() {
        Activity activity = InstabugInternalTrackingDelegate.getInstance().getCurrentActivity();
        // No current activity means not busy; otherwise busy is judged only by the class name's
        // package prefix.
        return activity != null && activity.getClass().getName().startsWith("com.instabug.");
    }

    public static boolean isForegroundNotBusy() {
        return !isForegroundBusy();
    }
}
