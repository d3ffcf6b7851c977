package com.instabug.library.core.eventbus.coreeventbus

/** What the core tells the SDK's features; [type] names the kind of event. */
sealed class IBGSdkCoreEvent(val type: String) {
    object NetworkActivated : IBGSdkCoreEvent("network")

    /** The features response, as the backend sent it. */
    class FeaturesFetched(val response: String) : IBGSdkCoreEvent("features")

    /**
     * FeaturesFetched and Features share the type "features", so type alone can't tell the raw
     * response from Updated.
     */
    sealed class Features : IBGSdkCoreEvent("features") {
        object Updated : Features()
    }

    /** The repro mode of each feature, by feature key. */
    class ReproState(val modesMap: Map<Int, Int>) : IBGSdkCoreEvent("repro_state")

    sealed class Session : IBGSdkCoreEvent("session") {
        object SessionStarted : Session()
    }

    object ForegroundAvailable : IBGSdkCoreEvent("foreground")
}
