package com.instabug.apm.configuration.cp

import kotlin.annotation.AnnotationRetention

/**
 * Annotation representing different APM Cross-Platform features
 * usually used for either CP flags or CP API availability checks.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class APMFeature {
    /**
     * These values are matched verbatim in FeatureAvailability; a string not listed here is
     * reported as unavailable. Source retention means the annotation does no checking at runtime.
     */
    companion object {
        /**
         * Represents the native interception feature usually used in CP modules.
         */
        const val CP_NATIVE_INTERCEPTION_ENABLED = "cp_native_interception_enabled"

        /**
         * Represents the network interception feature.
         */
        const val NETWORK_INTERCEPTION_ENABLED = "network_interception_enabled"

        /**
         * Represents the APM network plugin installation state.
         */
        const val APM_NETWORK_PLUGIN_INSTALLED = "network_plugin_installed"

        /**
         * Represents the screen loading feature.
         */
        const val SCREEN_LOADING = "screen_loading"
    }
}
