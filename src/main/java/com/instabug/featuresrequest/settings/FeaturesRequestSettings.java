/*
 * Stores two form switches in a preferences file named instabug_feature_requests. Each getter and
 * setter looks the file up again through the SDK's application context. Before a context exists,
 * getters return their defaults and setters do nothing.
 */
package com.instabug.featuresrequest.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.instabug.library.Instabug;
import com.instabug.library.internal.servicelocator.CoreServiceLocator;

/**
 * How the feature-request form asks who the user is, kept in the started app's preferences: by
 * default it asks for a name and an optional email.
 */
public class FeaturesRequestSettings {
    private static final String PREFERENCES_NAME = "instabug_feature_requests";
    private static final String EMAIL_REQUIRED = "email_required";
    private static final String USER_IDENTIFICATION_ENABLED = "user_identification_enabled";
    private static final FeaturesRequestSettings INSTANCE = new FeaturesRequestSettings();

    public static FeaturesRequestSettings getInstance() {
        return INSTANCE;
    }

    @Nullable
    private SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        // Null until the SDK has an application context; callers treat that as unset.
        return context == null ? null : CoreServiceLocator.getInstabugSharedPreferences(context, PREFERENCES_NAME);
    }

    public boolean isEmailRequired() {
        SharedPreferences preferences = preferences();
        // Without preferences, or before any save, an email is not required.
        return preferences != null && preferences.getBoolean(EMAIL_REQUIRED, false);
    }

    public void setEmailRequired(boolean required) {
        SharedPreferences preferences = preferences();
        // apply writes in the background, but the new value is visible to the next getter at once.
        if (preferences != null) preferences.edit().putBoolean(EMAIL_REQUIRED, required).apply();
    }

    public boolean isUserIdentificationEnabled() {
        SharedPreferences preferences = preferences();
        // User identification is on by default, and also while no preferences exist yet, so the
        // form still asks for a name.
        return preferences == null || preferences.getBoolean(USER_IDENTIFICATION_ENABLED, true);
    }

    public void setUserIdentificationEnabled(boolean enabled) {
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putBoolean(USER_IDENTIFICATION_ENABLED, enabled).apply();
    }
}
