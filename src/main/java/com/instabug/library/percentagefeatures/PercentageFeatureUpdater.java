/*
 * Stores a new backend percentage for a named feature and recomputes its enabled flag. The
 * SDK-side percentage is drawn from Util.generatePercentage(1) only when either stored value is
 * zero, so it stays fixed across later updates, and the feature and its flag are then saved
 * through SettingsManager.
 */
package com.instabug.library.percentagefeatures;

import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.Util;

public abstract class PercentageFeatureUpdater {
    public static void updateFeature(String featureName, double beValue) {
        if (featureName == null || SettingsManager.getInstance() == null)
            return;

        PercentageFeature feature = SettingsManager.getInstance().getPercentageFeature(featureName);
        if (feature.getBeValue() == 0 || feature.getSdkValue() == 0) {
            feature.setSdkValue(Util.generatePercentage(1));
        }
        feature.setBeValue(beValue);

        // This applies the same rule as PercentageFeature.isEnabled, so a beValue of 0 always
        // disables the feature.
        boolean isFeatureEnabled = beValue != 0 && feature.getSdkValue() <= beValue;
        SettingsManager settingsManager = SettingsManager.getInstance();
        if (settingsManager != null) {
            settingsManager.savePercentageFeature(featureName, feature);
            settingsManager.setFeatureEnabled(featureName, isFeatureEnabled);
        }
    }
}
