package com.instabug.library.internal.resolver;

import com.instabug.library.diagnostics.nonfatals.settings.NonFatalsSettings;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.InstabugSDKLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * Manages settings for non-fatal exceptions.
 */
public class NonFatalsSettingsManager {
    private static NonFatalsSettingsManager instance;

    private volatile NonFatalsSettings settings;

    /**
     * Returns an instance of NonFatalsSettingsManager.
     */
    public synchronized static NonFatalsSettingsManager getInstance() {
        if (instance == null) {
            instance = new NonFatalsSettingsManager();
        }
        return instance;
    }

    /**
     * Updates the settings for non-fatal exceptions.
     */
    public void updateSettings(JSONObject json) {
        if (json == null) {
            // Clears the stored copy too, or the next getSettings call would reload it.
            settings = null;
            SettingsManager.getInstance().setNonFatalsFeatureSettings(null);
            return;
        }

        settings = parseSettings(json);

        // Stores the raw JSON so the parsed settings can be rebuilt from storage later.
        if (json instanceof JSONObject)
            SettingsManager.getInstance().setNonFatalsFeatureSettings(JSONObjectInstrumentation.toString(json));
        else
            SettingsManager.getInstance().setNonFatalsFeatureSettings(json.toString());
    }

    /**
     * Parses the settings for non-fatal exceptions and returns an instance of {@link NonFatalsSettings}.
     */
    private NonFatalsSettings parseSettings(JSONObject json) {
        NonFatalsSettings settings = new NonFatalsSettings();
        settings.parse(json);
        return settings;
    }

    /**
     * @return the non-fatals settings, reloaded from the stored settings when they exist
     */
    public NonFatalsSettings getSettings() {

        try {
            // Stored settings always win over the in-memory copy when present, so updates only
            // stick once persisted; a parse failure keeps the previous value.
            String serializedSettings = SettingsManager.getInstance().getNonFatalsFeatureSettings();
            if (serializedSettings != null) {
                NonFatalsSettings settings = new NonFatalsSettings();
                settings.fromJson(serializedSettings);
                this.settings = settings;
            }

        } catch (Exception e) {
            InstabugSDKLogger.e("IBG-Core", "Something went wrong while getting NonFatals settings", e);
        }
        return settings;
    }
}
