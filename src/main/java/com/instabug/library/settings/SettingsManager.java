package com.instabug.library.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;
import com.instabug.library.model.IBGTheme;
import com.instabug.library.percentagefeatures.PercentageFeature;
import com.instabug.library.visualusersteps.ReproConfigurations;

/**
 * The SDK's settings, kept in its preferences; there is an instance once the SDK has started.
 */
public class SettingsManager {
    /**
     * The file that holds every key below; renaming it leaves all stored settings behind.
     */
    private static final String PREFERENCES_NAME = "instabug_settings";
    private static final String LOGGING_FEATURE_SETTINGS = "logging_feature_settings";
    private static final String NON_FATALS_FEATURE_SETTINGS = "non_fatals_feature_settings";
    /**
     * Each feature gets its own key, for example "percentage_feature_" plus the feature name.
     */
    private static final String PERCENTAGE_FEATURE_PREFIX = "percentage_feature_";
    private static final String FEATURE_ENABLED_PREFIX = "feature_enabled_";
    private static final String API_BASE_URL = "api_base_url";
    private static final String PRIMARY_COLOR = "primary_color";
    private static final String CURRENT_PLATFORM = "current_platform";
    private static final String ENTERED_EMAIL = "entered_email";
    private static final String ENTERED_USERNAME = "entered_username";
    private static final String PUSH_NOTIFICATION_TOKEN = "push_notification_token";
    private static final String SHOULD_AUTO_SHOW_ONBOARDING = "should_auto_show_onboarding";
    /** The platform of a native Android app; cross-platform wrappers set theirs. */
    public static final int PLATFORM_NATIVE = 2;
    /**
     * Used when no primary colour is stored.
     */
    private static final int DEFAULT_PRIMARY_COLOR = 0xFF1D82DC;

    /**
     * Written only inside the synchronized init; volatile so getInstance, which takes no lock,
     * sees the latest instance.
     */
    @Nullable
    private static volatile SettingsManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    /**
     * This and the fields below live only in memory, not in preferences: null or default until
     * set, and lost when the process ends.
     */
    @Nullable
    private volatile ReproConfigurations reproConfigurations;
    private volatile InstabugColorTheme theme = InstabugColorTheme.InstabugColorThemeLight;
    @Nullable
    private volatile IBGTheme ibgTheme;
    @Nullable
    private volatile InstabugCustomTextPlaceHolder customPlaceHolders;

    private SettingsManager(Context context) {
        this.context = context;
        preferences = CoreServiceLocator.getInstabugSharedPreferences(context, PREFERENCES_NAME);
    }

    /** Loads the settings of the given app, unless they are loaded already. */
    public static synchronized void init(Context context) {
        // The application context lives as long as the process, so holding it keeps no activity
        // alive.
        Context appContext = context.getApplicationContext();
        // The same application context keeps the instance and its in-memory settings; a different
        // one replaces both.
        if (instance == null || instance.context != appContext) {
            instance = new SettingsManager(appContext);
        }
    }

    /**
     * Null until init has run.
     */
    @Nullable
    public static SettingsManager getInstance() {
        return instance;
    }

    /**
     * A null value removes the key, so the getter returns null again. apply writes to disk in the
     * background, and the getter sees the value at once.
     */
    public void setLoggingFeatureSettings(@Nullable String settings) {
        preferences.edit().putString(LOGGING_FEATURE_SETTINGS, settings).apply();
    }

    @Nullable
    public String getLoggingFeatureSettings() {
        return preferences.getString(LOGGING_FEATURE_SETTINGS, null);
    }

    public void setNonFatalsFeatureSettings(@Nullable String settings) {
        preferences.edit().putString(NON_FATALS_FEATURE_SETTINGS, settings).apply();
    }

    @Nullable
    public String getNonFatalsFeatureSettings() {
        return preferences.getString(NON_FATALS_FEATURE_SETTINGS, null);
    }

    /** The stored feature, or one with both values 0 when none is stored. */
    public PercentageFeature getPercentageFeature(String featureName) {
        PercentageFeature feature = new PercentageFeature();
        feature.fromJson(preferences.getString(PERCENTAGE_FEATURE_PREFIX + featureName, null));
        return feature;
    }

    public void savePercentageFeature(String featureName, PercentageFeature feature) {
        preferences.edit().putString(PERCENTAGE_FEATURE_PREFIX + featureName, feature.toJson()).apply();
    }

    public void setFeatureEnabled(String featureName, boolean enabled) {
        preferences.edit().putBoolean(FEATURE_ENABLED_PREFIX + featureName, enabled).apply();
    }

    public boolean isFeatureEnabled(String featureName) {
        // False for a feature that was never set.
        return preferences.getBoolean(FEATURE_ENABLED_PREFIX + featureName, false);
    }

    /** Where the SDK's backend is reached; the host app points it at its server. */
    @Nullable
    public String getApiBaseUrl() {
        return preferences.getString(API_BASE_URL, null);
    }

    public void setApiBaseUrl(@Nullable String baseUrl) {
        preferences.edit().putString(API_BASE_URL, baseUrl).apply();
    }

    public int getPrimaryColor() {
        return preferences.getInt(PRIMARY_COLOR, DEFAULT_PRIMARY_COLOR);
    }

    /** The platform the SDK runs on, readable before the SDK has fully started. */
    public int getEarlyCurrentPlatform(@Nullable Context context) {
        // A given context opens the same preferences file again; without one, this instance's
        // preferences are read.
        SharedPreferences source = context == null ? preferences
                : CoreServiceLocator.getInstabugSharedPreferences(context, PREFERENCES_NAME);
        // PLATFORM_NATIVE when no preferences are at hand or no platform is stored.
        return source == null ? PLATFORM_NATIVE : source.getInt(CURRENT_PLATFORM, PLATFORM_NATIVE);
    }

    @Nullable
    public ReproConfigurations getReproConfigurations() {
        return reproConfigurations;
    }

    /** Keeps the repro modes and tells the SDK's features. */
    public void setReproConfigurations(ReproConfigurations configurations) {
        // Stored before the event is posted, so subscribers that call getReproConfigurations see
        // the new value. A null configurations fails on getModesMap.
        reproConfigurations = configurations;
        IBGCoreEventPublisher.INSTANCE.post(new IBGSdkCoreEvent.ReproState(configurations.getModesMap()));
    }

    public InstabugColorTheme getTheme() {
        return theme;
    }

    public void setTheme(InstabugColorTheme theme) {
        this.theme = theme;
    }

    /** The host app's fonts and colours for the SDK's screens; null when it gave none. */
    @Nullable
    public IBGTheme getIBGTheme() {
        return ibgTheme;
    }

    public void setIBGTheme(@Nullable IBGTheme ibgTheme) {
        this.ibgTheme = ibgTheme;
    }

    @Nullable
    public InstabugCustomTextPlaceHolder getCustomPlaceHolders() {
        return customPlaceHolders;
    }

    public void setCustomPlaceHolders(@Nullable InstabugCustomTextPlaceHolder customPlaceHolders) {
        this.customPlaceHolders = customPlaceHolders;
    }

    /** The email that the user last typed into an SDK form. */
    @Nullable
    public String getEnteredEmail() {
        return preferences.getString(ENTERED_EMAIL, null);
    }

    public void setEnteredEmail(@Nullable String email) {
        preferences.edit().putString(ENTERED_EMAIL, email).apply();
    }

    @Nullable
    public String getEnteredUsername() {
        return preferences.getString(ENTERED_USERNAME, null);
    }

    public void setEnteredUsername(@Nullable String username) {
        preferences.edit().putString(ENTERED_USERNAME, username).apply();
    }

    /** The app's push token, once the host app has registered for push notifications. */
    @Nullable
    public String getPushNotificationToken() {
        return preferences.getString(PUSH_NOTIFICATION_TOKEN, null);
    }

    /** Whether the welcome message is still to show on its own: until it has once. */
    public boolean shouldAutoShowOnboarding() {
        // Defaults to true, so a fresh install shows it.
        return preferences.getBoolean(SHOULD_AUTO_SHOW_ONBOARDING, true);
    }

    public void setShouldAutoShowOnboarding(boolean shouldAutoShow) {
        preferences.edit().putBoolean(SHOULD_AUTO_SHOW_ONBOARDING, shouldAutoShow).apply();
    }
}
