/*
 * Declares the bug-reporting settings read and written elsewhere, covering auto repro, shake
 * count, max steps, screenshots, session limit and timestamp, user identifier and proactive
 * reporting. It builds on repro configuration lookups and adds a reset.
 */
package com.instabug.bug.configurations;

import androidx.annotation.Nullable;

import com.instabug.library.visualusersteps.ReproConfigurationsProvider;

public interface BugConfigurationsSettings extends ReproConfigurationsProvider {

    boolean isAutoReproEnabled();

    void setReproEnabled(boolean canEnableRepro);

    int getShakeCount();

    void setShakeCount(int shakeCount);

    int getMaxSteps();

    void setMaxSteps(int maxSteps);

    void setSessionTimestamp(long timestamp);

    boolean isScreenshotEnabled();

    void setScreenshotEnabled(boolean canEnable);

    int getSessionLimit();

    /**
     * The identifier may be set to null, and the getter may return null, so callers must handle
     * its absence.
     */
    void setUserIdentifier(@Nullable String id);

    @Nullable
    String getUserIdentifier();

    boolean isProactiveEnabled();

    void clearConfigurations();

}
