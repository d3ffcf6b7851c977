package com.instabug.apm.compose.compose_spans.configuration

/** The compose span settings: the backend's switches and limits, and the app's switch. */
interface ComposeConfiguration {
    var featureEnabled: Boolean
    var composeCustomLayoutBEEnabled: Boolean
    var uiHangsBeEnabled: Boolean
    var screenLoadingSegmentationBeEnabled: Boolean
    var sessionEnabled: Boolean
    val enabled: Boolean
    val appliedRequestLimit: Int
    val appliedStoreLimit: Int
    /**
     * Gates the screen fields isl, st and dmus that the JSON mapper adds to screen spans.
     */
    val isTracingAllowed: Boolean
    fun reset()
    fun updateRequestLimit(requestLimit: Int)
    fun updateStoreLimit(storeLimit: Int)
}
