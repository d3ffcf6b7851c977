package com.instabug.apm.appflow.configuration

/** The app flow settings that the backend sends under "traces". */
interface AppFlowConfigurations {
    /**
     * featureEnabled alone does not run flows; enabled also needs the APM switch.
     */
    var featureEnabled: Boolean
    var attributesEnabled: Boolean
    var requestLimit: Int
    var storeLimit: Int
    var attributesStoreLimit: Int
    var idlingTimeThresholdMs: Int

    /** The APM switch for app flows and [featureEnabled] both on. */
    val enabled: Boolean

    fun reset()
}
