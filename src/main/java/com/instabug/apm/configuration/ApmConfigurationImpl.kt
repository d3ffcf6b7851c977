/*
 * Keeps settings as typed values in shared preferences. Small getters fall back to a default when
 * the key or the preferences are missing, and put writes one value with apply. Many enable checks
 * combine an app switch that defaults to true with a backend availability flag that defaults to
 * false, so those features stay off until availability is stored. Reset methods delete keys by
 * prefix so the getters return their defaults again. Stored disabled-at timestamps turn screen
 * rendering and memory collection off until the matching reset removes them.
 */
package com.instabug.apm.configuration

import android.content.SharedPreferences
import com.instabug.apm.preferences.getSharedPreferences

/**
 * The APM configuration that every APM area reads, kept in the APM preferences under keys named
 * after its members. The backend's values come in through the setters; a feature is on only while
 * APM is ([isApmEnabled]: available to the company and not turned off by the app).
 */
internal class ApmConfigurationImpl : ApmConfiguration {
    /**
     * Fetched again on each access. When it is null, the getters return their defaults and the
     * setters write nothing.
     */
    private val prefs: SharedPreferences? get() = getSharedPreferences()

    /**
     * Typed reads that return default both for a missing key and for missing preferences.
     */
    private fun bool(key: String, default: Boolean) = prefs?.getBoolean(key, default) ?: default
    private fun int(key: String, default: Int) = prefs?.getInt(key, default) ?: default
    private fun long(key: String, default: Long) = prefs?.getLong(key, default) ?: default
    private fun float(key: String, default: Float) = prefs?.getFloat(key, default) ?: default

    /**
     * Only Boolean, Int, Long and Float are written. Any other value matches no branch, and the
     * editor is applied with nothing in it.
     */
    private fun put(key: String, value: Any) {
        val editor = prefs?.edit() ?: return
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getter already sees the value.
        editor.apply()
    }

    /** Removes every value whose key starts with [prefix]. */
    private fun remove(prefix: String) {
        // Keys are matched against a snapshot from all, then removed in one editor. The prefix
        // "app_flows_" matches app_flows_enabled and app_flows_store_limit.
        val prefs = prefs ?: return
        prefs.edit().apply { prefs.all.keys.filter { it.startsWith(prefix) }.forEach(::remove) }.apply()
    }

    override fun setAppFlowsEnabled(enabled: Boolean) = put("app_flows_enabled", enabled)
    /**
     * App flows need APM and the app switch only; no availability key is read.
     */
    override fun isAppFlowsEnabled() = isApmEnabled() && bool("app_flows_enabled", true)
    override fun setExecutionTracesEnabled(enabled: Boolean) = put("execution_traces_enabled", enabled)
    override fun isExecutionTracesEnabled() = bool("execution_traces_enabled", true)
    override fun getExecutionTracesStoreLimit() = long("execution_traces_store_limit", 1000L)
    override fun getAppFlowsStoreLimit() = int("app_flows_store_limit", 1000)
    /**
     * Needs three things: APM enabled, network_logs_feature_available stored true, and the app
     * switch not turned off.
     */
    override fun isNetworkLogsEnabled() = isApmEnabled() && isNetworkLogsFeatureAvailable() && bool("network_logs_enabled", true)
    override fun isNetworkLogsFeatureAvailable() = bool("network_logs_feature_available", false)
    override fun isExecutorShutDown() = bool("executor_shut_down", false)
    override fun resetAppFlowsConfigurations() = remove("app_flows_")
    override fun getIgnoreAppSessionDurationThreshold() = long("ignore_app_session_duration_threshold", 0L)
    override fun isIgnoreAppSessionFeatureAvailable() = bool("ignore_app_session_feature_available", false)
    override fun getSlowFrameThresholdRatio() = float("slow_frame_threshold_ratio", 0.5f)
    override fun resetExecutionTracesConfigurations() = remove("execution_traces_")
    override fun isUiHangsEnabled() = bool("ui_hangs_enabled", true)
    override fun getNetworkLogsStoreLimit() = int("network_logs_store_limit", 1000)
    override fun isAppLaunchEnabled() = isApmEnabled() && bool("app_launch_enabled", true)
    override fun isColdLaunchEnabled() = bool("cold_launch_enabled", true)
    override fun isHotLaunchEnabled() = bool("hot_launch_enabled", true)
    override fun isWarmLaunchEnabled() = bool("warm_launch_enabled", true)
    /**
     * Stores the current time as the screen rendering disabled-at time. isScreenRenderingEnabled
     * is then false until resetScreenRenderingState removes that key.
     */
    override fun hitConsecutiveSlowRendersLimit() = disableScreenRendering(System.currentTimeMillis())
    override fun getAppLaunchStoreLimit() = int("app_launch_store_limit", 1000)
    override fun isScreenLoadingEnabled() = isApmEnabled() && isScreenLoadingFeatureAvailable() && bool("screen_loading_enabled", true)
    override fun getUiHangThresholdRatio() = float("ui_hang_threshold_ratio", 1f)
    override fun getScreenLoadingStoreLimit() = int("screen_loading_store_limit", 1000)
    override fun getAppLaunchThreshold() = long("app_launch_threshold", 0L)
    override fun isEndScreenLoadingEnabled() = bool("end_screen_loading_enabled", true)
    /**
     * The key is built from the flow name, so "checkout" reads flow_limit_checkout, and an unset
     * limit is 0.
     */
    override fun getFlowLimit(flowName: String) = long("flow_limit_$flowName", 0L)
    /**
     * The prefix "ui_trace" also matches ui_traces_feature_available, ui_trace_enabled,
     * ui_trace_max_count and ui_trace_store_limit. All of them return to their defaults, including
     * getCacheTrimLimit's 1000.
     */
    override fun resetUiTracesConfigurations() = remove("ui_trace")
    override fun setSlowFrameThresholdRatio(ratio: Float) = put("slow_frame_threshold_ratio", ratio)
    override fun setAppStartPercentage(appStartPercentage: Int) = put("app_start_percentage", appStartPercentage)
    override fun setPauseDuration(pauseDuration: Long) = put("pause_duration", pauseDuration)
    override fun setNetworkLogsEnabled(enabled: Boolean) = put("network_logs_enabled", enabled)
    /**
     * Needs APM enabled, the availability flag that ApmConfigurationHandler sets, and the app
     * switch.
     */
    override fun isFragmentSpansEnabled() =
        isApmEnabled() && isFragmentSpansFeatureAvailable() && bool("fragment_spans_enabled", true)
    override fun setUiHangThresholdRatio(ratio: Float) = put("ui_hang_threshold_ratio", ratio)
    override fun setAppFlowsStoreLimit(limit: Int) = put("app_flows_store_limit", limit)
    /**
     * Any nonzero timestamp turns screen rendering off. A timestamp of 0 leaves it on, because
     * isScreenRenderingEnabled compares against 0.
     */
    override fun disableScreenRendering(timestamp: Long) = put("screen_rendering_disabled_at", timestamp)
    override fun setNetworkLogsFeatureAvailable(available: Boolean) = put("network_logs_feature_available", available)
    /**
     * Reads a caller-built key and defaults to false when it is unset.
     */
    override fun isEnabledForKey(key: String) = bool(key, false)
    override fun isComposeSpansEnabled() = bool("compose_spans_enabled", true)
    override fun getSessionStoreLimit() = long("session_store_limit", 1000L)
    /**
     * Reads a caller-built key and defaults to 0 when it is unset.
     */
    override fun getValueForKey(key: String) = long(key, 0L)
    override fun setAppLaunchStoreLimit(limit: Int) = put("app_launch_store_limit", limit)
    /**
     * As with screen rendering, a nonzero timestamp turns memory collection off until
     * resetMemoryState runs.
     */
    override fun disableMemoryCollectorState(timestamp: Long) = put("memory_collection_disabled_at", timestamp)
    override fun setFeatureState(featureState: Boolean) = put("feature_state", featureState)
    override fun isWebViewTracesEnabled() = bool("web_view_traces_enabled", true)
    override fun setScreenLoadingStoreLimit(limit: Int) = put("screen_loading_store_limit", limit)
    override fun setIgnoreAppSessionDurationThreshold(threshold: Long) = put("ignore_app_session_duration_threshold", threshold)
    override fun setUiLoadingMetricsEnabled(enabled: Boolean) = put("ui_loading_metrics_enabled", enabled)
    override fun isAvailableForKey(key: String) = bool(key, false)
    override fun isCustomUiTracesEnabled() = bool("custom_ui_traces_enabled", true)
    override fun setUiHangsStoreLimit(limit: Int) = put("ui_hangs_store_limit", limit)
    override fun setPauseAppDurationThreshold(threshold: Long) = put("pause_app_duration_threshold", threshold)
    override fun setUiHangsEnabled(enabled: Boolean) = put("ui_hangs_enabled", enabled)
    /**
     * True once the backend has stored availability as true, unless the app stored apm_enabled as
     * false. Every check that calls it is therefore off before the first successful feature fetch.
     */
    override fun isApmEnabled() = isApmFeatureAvailable() && bool("apm_enabled", true)
    override fun isNetworkEnabledForKey(networkString: String) = bool(networkString, false)
    override fun setUiTraceStoreLimit(limit: Int) = put("ui_trace_store_limit", limit)
    override fun setColdLaunchThreshold(threshold: Long) = put("cold_launch_threshold", threshold)
    override fun setAppLaunchEnabled(enabled: Boolean) = put("app_launch_enabled", enabled)
    override fun isApmFeatureAvailable() = bool("apm_feature_available", false)
    override fun isTracingEnabledForKey(key: String) = bool(key, false)
    override fun setExecutionTracesAttributesLimit(limit: Int) = put("execution_traces_attributes_limit", limit)
    override fun setProblematicThreshold(problematicThreshold: Long) = put("problematic_threshold", problematicThreshold)
    override fun setColdLaunchEnabled(enabled: Boolean) = put("cold_launch_enabled", enabled)
    override fun isUiTracesFeatureAvailable() = bool("ui_traces_feature_available", false)
    override fun getLastSyncTime() = long("last_sync_time", 0L)
    override fun getSyncInterval() = long("sync_interval", 0L)
    override fun resetNetworkLogsConfigurations() = remove("network_logs_")
    override fun setHotLaunchThreshold(threshold: Long) = put("hot_launch_threshold", threshold)
    override fun setHotLaunchEnabled(enabled: Boolean) = put("hot_launch_enabled", enabled)
    override fun getAppStartPercentage() = int("app_start_percentage", 0)
    override fun setWarmLaunchThreshold(threshold: Long) = put("warm_launch_threshold", threshold)
    override fun setWarmLaunchEnabled(enabled: Boolean) = put("warm_launch_enabled", enabled)
    /**
     * A chain of checks. The captured W3C trace id needs the W3C switch, which needs network logs
     * enabled, which needs APM; its own availability defaults to false and its app switch to true.
     */
    override fun isAttachingCapturedW3CExternalTraceIdEnabled() = isW3CNetworkExternalTraceIdEnabled() &&
        isAttachingCapturedW3CExternalTraceIdFeatureAvailable() && bool("attaching_captured_w3c_external_trace_id_enabled", true)
    override fun isAttachingCapturedW3CExternalTraceIdFeatureAvailable() = bool("attaching_captured_w3c_external_trace_id_feature_available", false)
    override fun setAttachingCapturedW3CExternalTraceIdFeatureAvailable(available: Boolean) =
        put("attaching_captured_w3c_external_trace_id_feature_available", available)
    override fun isAttachingGeneratedW3CExternalTraceIdEnabled() = isW3CNetworkExternalTraceIdEnabled() &&
        isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() && bool("attaching_generated_w3c_external_trace_id_enabled", true)
    override fun isAttachingGeneratedW3CExternalTraceIdFeatureAvailable() = bool("attaching_generated_w3c_external_trace_id_feature_available", false)
    override fun setAttachingGeneratedW3CExternalTraceIdFeatureAvailable(available: Boolean) =
        put("attaching_generated_w3c_external_trace_id_feature_available", available)
    override fun isDebugModeEnabled() = bool("debug_mode_enabled", false)
    /**
     * Depends on isNetworkLogsEnabled, so turning APM or network logs off also turns this off.
     */
    override fun isW3CNetworkExternalTraceIdEnabled() = isNetworkLogsEnabled() && bool("w3c_network_external_trace_id_enabled", true)
    override fun setW3CNetworkExternalTraceIdEnabled(enabled: Boolean) = put("w3c_network_external_trace_id_enabled", enabled)
    override fun getExecutionTracesAttributesLimit() = int("execution_traces_attributes_limit", 5)
    override fun setAppLaunchThreshold(threshold: Long) = put("app_launch_threshold", threshold)
    override fun setUiTraceEnabled(apmUiTrace: Boolean) = put("ui_trace_enabled", apmUiTrace)
    override fun setMedianFrameRateDivider(medianFrameRateDivider: Long) = put("median_frame_rate_divider", medianFrameRateDivider)
    override fun setForceActivityUiTraceCapture(shouldForceActivityUiTraceCapture: Boolean) = put("force_activity_ui_trace_capture", shouldForceActivityUiTraceCapture)
    override fun isForceActivityUiTraceCaptureEnabled() = bool("force_activity_ui_trace_capture", false)
    override fun setSessionStoreLimit(limit: Long) = put("session_store_limit", limit)
    override fun setScreenLoadingEnabled(isEnabled: Boolean) = put("screen_loading_enabled", isEnabled)
    override fun isSessionsEnabled() = bool("sessions_enabled", true)
    override fun setExecutionTracesStoreLimit(limit: Long) = put("execution_traces_store_limit", limit)
    override fun setExecutorShutDown(isExecutorShutDown: Boolean) = put("executor_shut_down", isExecutorShutDown)
    override fun isFragmentSpansFeatureAvailable() = bool("fragment_spans_feature_available", false)
    override fun setIgnoreAppSessionFeatureAvailable(available: Boolean) = put("ignore_app_session_feature_available", available)
    override fun isComposeSpansFeatureAvailable() = bool("compose_spans_feature_available", false)
    override fun setFragmentSpansEnabled(enabled: Boolean) = put("fragment_spans_enabled", enabled)
    override fun isWebViewTracesFeatureAvailable() = bool("web_view_traces_feature_available", false)
    override fun setComposeSpansEnabled(enabled: Boolean) = put("compose_spans_enabled", enabled)
    override fun isScreenLoadingFeatureAvailable() = bool("screen_loading_feature_available", false)
    override fun setWebViewTracesEnabled(enabled: Boolean) = put("web_view_traces_enabled", enabled)
    override fun isAppLaunchFeatureAvailable() = bool("app_launch_feature_available", false)
    override fun getMedianFrameRateDivider() = long("median_frame_rate_divider", 1L)
    override fun setCustomUiTracesEnabled(enabled: Boolean) = put("custom_ui_traces_enabled", enabled)
    override fun setEndScreenLoadingEnabled(enabled: Boolean) = put("end_screen_loading_enabled", enabled)
    override fun isUiHangsFeatureAvailable() = bool("ui_hangs_feature_available", false)
    override fun setDebugModeEnabled(isEnabled: Boolean) = put("debug_mode_enabled", isEnabled)
    override fun setLastSyncTime(lastSyncTime: Long) = put("last_sync_time", lastSyncTime)
    override fun setSyncInterval(interval: Long) = put("sync_interval", interval)
    override fun getUiHangsStoreLimit() = int("ui_hangs_store_limit", 1000)
    override fun setApmEnabled(enabled: Boolean) = put("apm_enabled", enabled)
    override fun getProblematicThreshold() = long("problematic_threshold", 0L)
    override fun setApmFeatureAvailable(available: Boolean) = put("apm_feature_available", available)
    override fun resetScreenLoadingConfigurations() = remove("screen_loading_")
    override fun setUiTracesFeatureAvailable(available: Boolean) = put("ui_traces_feature_available", available)
    override fun resetScreenRenderingState() = remove("screen_rendering_disabled_at")
    override fun setFragmentSpansFeatureAvailable(available: Boolean) = put("fragment_spans_feature_available", available)
    override fun setComposeSpansFeatureAvailable(available: Boolean) = put("compose_spans_feature_available", available)
    /**
     * On only while APM is enabled, the app switch is not off, and no disabled-at time is stored.
     */
    override fun isScreenRenderingEnabled() = isApmEnabled() && bool("screen_rendering_enabled", true) &&
        long("screen_rendering_disabled_at", 0L) == 0L
    override fun resetMemoryState() = remove("memory_collection_disabled_at")
    override fun setWebViewTracesFeatureAvailable(available: Boolean) = put("web_view_traces_feature_available", available)
    override fun setScreenRenderingEnabled(enabled: Boolean) = put("screen_rendering_enabled", enabled)
    /**
     * Has no app switch; only APM and the absence of a disabled-at time count.
     */
    override fun isMemoryCollectionEnabled() = isApmEnabled() && long("memory_collection_disabled_at", 0L) == 0L
    /**
     * The defaults of 200 per session and 1000 overall match the fallbacks ApmConfigurationHandler
     * stores when the backend omits them.
     */
    override fun getMaxFragmentSpansPerSession() = int("max_fragment_spans_per_session", 200)
    override fun setMaxFragmentSpansPerSession(limit: Int) = put("max_fragment_spans_per_session", limit)
    override fun getMaxFragmentSpans() = int("max_fragment_spans", 1000)
    override fun setMaxFragmentSpans(limit: Int) = put("max_fragment_spans", limit)
    override fun isNativeInterceptionOverallyEnabled() = bool("cp_native_interception_enabled", true)
    /**
     * Any API name needs screen loading enabled. Only "endScreenLoading" also needs
     * end_screen_loading_enabled, which defaults to true.
     */
    override fun isScreenLoadingApiEnabled(apiName: String) = isApmEnabled() && isScreenLoadingEnabled() &&
        (apiName != END_SCREEN_LOADING || isEndScreenLoadingEnabled())
    override fun isUiTraceEnabled() = isApmEnabled() && isUiTracesFeatureAvailable() && bool("ui_trace_enabled", true)
    override fun getUiTraceMaxCount() = int("ui_trace_max_count", 200)
    override fun setUiTraceMaxCount(limit: Int) = put("ui_trace_max_count", limit)
    /**
     * Reads the same key that setUiTraceStoreLimit writes, so that setter's value is the limit
     * used by the UI trace trim.
     */
    override fun getCacheTrimLimit() = int("ui_trace_store_limit", 1000)
    override fun getRepoFlushDisabled() = bool("repo_flush_disabled", false)

    override fun setScreenLoadingFeatureAvailable(available: Boolean) = put("screen_loading_feature_available", available)
    /**
     * The sanitization checks, like the network log listener check, are on by default whenever APM
     * is enabled.
     */
    override fun isSanitizationFeatureAllowed() = isApmEnabled() && bool("sanitization_feature_allowed", true)
    override fun isKeywordSanitizationAllowed() = isApmEnabled() && bool("keyword_sanitization_allowed", true)
    override fun isNetworkLogListenerEnabled() = isApmEnabled() && bool("network_log_listener_enabled", true)

    private companion object {
        // Compared with the API name in isScreenLoadingApiEnabled.
        const val END_SCREEN_LOADING = "endScreenLoading"
    }
}
