/*
 * Holds the switches and limits that govern web view tracing: most come as getter and setter
 * pairs, a few as a lone getter or setter, and reset covers the whole set.
 */
package com.instabug.apm.webview.webview_trace.configuration;

/** The web view traces' settings. */
public interface WebViewTraceConfiguration {
    /** Whether web views are traced. */
    boolean getEnabled();

    void setFeatureEnabled(boolean enabled);

    boolean getFeatureEnabled();

    void setRequestLimit(int limit);

    void setStoreLimit(int limit);

    /**
     * Request and store limits are written through their setters but read back only through these
     * constrained getters, so a caller cannot rely on getting the raw value it set.
     */
    int getConstrainedRequestLimit();

    int getConstrainedStoreLimit();

    void setMaxCallbackThresholdMs(int maxCallbackThresholdMs);

    int getMaxCallbackThresholdMs();

    boolean getPartialViewEnabled();

    void setPartialViewEnabled(boolean partialViewEnabled);

    float getPartialViewPercentage();

    void setPartialViewPercentage(float partialViewPercentage);

    void setRuntimeEnabled(boolean enabled);

    void reset();
}
