package com.instabug.apm.configuration;

/**
 * Read and write access to APM feature switches, store limits, thresholds and sync timing, grouped
 * per feature (app flows, execution traces, network logs, launches, UI traces, UI hangs, screen
 * loading, fragment and compose spans, web view traces, memory, screen rendering).
 */
public interface ApmConfiguration {
    void setAppFlowsEnabled(boolean enabled);
    boolean isAppFlowsEnabled();
    void setExecutionTracesEnabled(boolean enabled);
    boolean isExecutionTracesEnabled();
    long getExecutionTracesStoreLimit();
    int getAppFlowsStoreLimit();
    boolean isNetworkLogsEnabled();
    /**
     * Feature-available flags are kept apart from enabled flags, so each feature can be checked
     * for both availability and enablement.
     */
    boolean isNetworkLogsFeatureAvailable();
    boolean isExecutorShutDown();
    void resetAppFlowsConfigurations();
    long getIgnoreAppSessionDurationThreshold();
    boolean isIgnoreAppSessionFeatureAvailable();
    float getSlowFrameThresholdRatio();
    void resetExecutionTracesConfigurations();
    boolean isUiHangsEnabled();
    int getNetworkLogsStoreLimit();
    boolean isAppLaunchEnabled();
    boolean isColdLaunchEnabled();
    boolean isHotLaunchEnabled();
    boolean isWarmLaunchEnabled();
    void hitConsecutiveSlowRendersLimit();
    int getAppLaunchStoreLimit();
    boolean isScreenLoadingEnabled();
    float getUiHangThresholdRatio();
    int getScreenLoadingStoreLimit();
    long getAppLaunchThreshold();
    boolean isEndScreenLoadingEnabled();
    /**
     * Looks up a per-flow limit by flow name.
     */
    long getFlowLimit(String flowName);
    void resetUiTracesConfigurations();
    void setSlowFrameThresholdRatio(float ratio);
    void setAppStartPercentage(int appStartPercentage);
    void setPauseDuration(long pauseDuration);
    void setNetworkLogsEnabled(boolean enabled);
    boolean isFragmentSpansEnabled();
    void setUiHangThresholdRatio(float ratio);
    void setAppFlowsStoreLimit(int limit);
    /**
     * Takes a timestamp together with the disable request; resetScreenRenderingState is the
     * matching counterpart.
     */
    void disableScreenRendering(long timestamp);
    void setNetworkLogsFeatureAvailable(boolean available);
    /**
     * Key-based lookups: isEnabledForKey, isAvailableForKey, isTracingEnabledForKey,
     * isNetworkEnabledForKey and getValueForKey take a feature key string instead of a fixed
     * getter.
     */
    boolean isEnabledForKey(String key);
    boolean isComposeSpansEnabled();
    /**
     * The session store limit and the execution traces store limit are long, while the other store
     * limits are int.
     */
    long getSessionStoreLimit();
    long getValueForKey(String key);
    void setAppLaunchStoreLimit(int limit);
    /**
     * Takes a timestamp together with the disable request; resetMemoryState is the matching
     * counterpart.
     */
    void disableMemoryCollectorState(long timestamp);
    void setFeatureState(boolean featureState);
    boolean isWebViewTracesEnabled();
    void setScreenLoadingStoreLimit(int limit);
    void setIgnoreAppSessionDurationThreshold(long threshold);
    void setUiLoadingMetricsEnabled(boolean enabled);
    boolean isAvailableForKey(String key);
    boolean isCustomUiTracesEnabled();
    void setUiHangsStoreLimit(int limit);
    void setPauseAppDurationThreshold(long threshold);
    void setUiHangsEnabled(boolean enabled);
    boolean isApmEnabled();
    boolean isNetworkEnabledForKey(String networkString);
    void setUiTraceStoreLimit(int limit);
    void setColdLaunchThreshold(long threshold);
    void setAppLaunchEnabled(boolean enabled);
    boolean isApmFeatureAvailable();
    boolean isTracingEnabledForKey(String key);
    void setExecutionTracesAttributesLimit(int limit);
    void setProblematicThreshold(long problematicThreshold);
    void setColdLaunchEnabled(boolean enabled);
    boolean isUiTracesFeatureAvailable();
    long getLastSyncTime();
    long getSyncInterval();
    void resetNetworkLogsConfigurations();
    void setHotLaunchThreshold(long threshold);
    void setHotLaunchEnabled(boolean enabled);
    int getAppStartPercentage();
    void setWarmLaunchThreshold(long threshold);
    void setWarmLaunchEnabled(boolean enabled);
    boolean isAttachingCapturedW3CExternalTraceIdEnabled();
    boolean isAttachingCapturedW3CExternalTraceIdFeatureAvailable();
    boolean isAttachingGeneratedW3CExternalTraceIdEnabled();
    boolean isAttachingGeneratedW3CExternalTraceIdFeatureAvailable();
    boolean isDebugModeEnabled();
    boolean isW3CNetworkExternalTraceIdEnabled();
    int getExecutionTracesAttributesLimit();
    void setAppLaunchThreshold(long threshold);
    void setUiTraceEnabled(boolean apmUiTrace);
    void setMedianFrameRateDivider(long medianFrameRateDivider);
    void setForceActivityUiTraceCapture(boolean shouldForceActivityUiTraceCapture);
    boolean isForceActivityUiTraceCaptureEnabled();
    void setSessionStoreLimit(long limit);
    void setScreenLoadingEnabled(boolean isEnabled);
    boolean isSessionsEnabled();
    void setExecutionTracesStoreLimit(long limit);
    void setExecutorShutDown(boolean isExecutorShutDown);
    boolean isFragmentSpansFeatureAvailable();
    void setIgnoreAppSessionFeatureAvailable(boolean available);
    boolean isComposeSpansFeatureAvailable();
    void setFragmentSpansEnabled(boolean enabled);
    boolean isWebViewTracesFeatureAvailable();
    void setComposeSpansEnabled(boolean enabled);
    boolean isScreenLoadingFeatureAvailable();
    void setWebViewTracesEnabled(boolean enabled);
    boolean isAppLaunchFeatureAvailable();
    long getMedianFrameRateDivider();
    void setCustomUiTracesEnabled(boolean enabled);
    void setEndScreenLoadingEnabled(boolean enabled);
    boolean isUiHangsFeatureAvailable();
    void setDebugModeEnabled(boolean isEnabled);
    void setLastSyncTime(long lastSyncTime);
    void setSyncInterval(long interval);
    int getUiHangsStoreLimit();
    void setApmEnabled(boolean enabled);
    long getProblematicThreshold();
    void setApmFeatureAvailable(boolean available);
    void resetScreenLoadingConfigurations();
    void setUiTracesFeatureAvailable(boolean available);
    void resetScreenRenderingState();
    void setFragmentSpansFeatureAvailable(boolean available);
    void setComposeSpansFeatureAvailable(boolean available);
    boolean isScreenRenderingEnabled();
    void resetMemoryState();
    void setWebViewTracesFeatureAvailable(boolean available);
    void setScreenRenderingEnabled(boolean enabled);
    boolean isMemoryCollectionEnabled();
    int getMaxFragmentSpansPerSession();
    void setMaxFragmentSpansPerSession(int limit);
    int getMaxFragmentSpans();
    void setMaxFragmentSpans(int limit);
    /**
     * Whether a cross-platform app lets the native side intercept its network calls.
     */
    boolean isNativeInterceptionOverallyEnabled();
    /**
     * Whether the screen loading API of the given name may run.
     */
    boolean isScreenLoadingApiEnabled(String apiName);
    /**
     * Whether UI traces run: APM is on, the backend makes them available and the app has not
     * turned them off.
     */
    boolean isUiTraceEnabled();
    /**
     * The most UI traces kept for one session.
     */
    int getUiTraceMaxCount();
    void setUiTraceMaxCount(int limit);
    /**
     * The most UI traces kept in the cache: the UI trace store limit.
     */
    int getCacheTrimLimit();
    /**
     * Whether the UI traces that run are left as they are when the UI traces settings come again.
     */
    boolean getRepoFlushDisabled();
    /**
     * Whether the backend makes screen loading available; see isScreenLoadingEnabled.
     */
    void setScreenLoadingFeatureAvailable(boolean available);
    /**
     * Whether network logs may be sanitized at all, keyword sanitization among them, and whether
     * the app's network log listener sees each log.
     */
    boolean isSanitizationFeatureAllowed();
    boolean isKeywordSanitizationAllowed();
    boolean isNetworkLogListenerEnabled();
    /**
     * The backend's switches of the W3C trace ids of network requests: the header itself, and
     * whether captured and generated ids are kept with the network log.
     */
    void setW3CNetworkExternalTraceIdEnabled(boolean enabled);
    void setAttachingCapturedW3CExternalTraceIdFeatureAvailable(boolean available);
    void setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(boolean available);
}
