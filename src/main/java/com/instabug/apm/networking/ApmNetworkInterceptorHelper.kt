package com.instabug.apm.networking

/** Whether the APM network plugin, which instruments the app's network calls, has marked itself. */
object ApmNetworkInterceptorHelper {
    /**
     * Volatile, so a flag set from the plugin's code shows on every thread.
     */
    @Volatile
    private var pluginFlag = false

    /** Called by the plugin's instrumented code. */
    @JvmStatic
    fun setPluginFlagEnabled(enabled: Boolean) {
        pluginFlag = enabled
    }

    @JvmStatic
    fun isPluginFlagEnabled(): Boolean = pluginFlag
}
