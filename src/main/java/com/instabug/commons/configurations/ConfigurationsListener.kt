package com.instabug.commons.configurations

/** A feature's part that follows the backend's configurations of it. */
interface ConfigurationsListener {
    /** The features response, as the backend sent it. */
    fun onResponse(response: String?)

    /**
     * handle and refresh do nothing unless overridden; only onResponse and onReset must be
     * written.
     */
    fun onReset()

    /** The repro mode of each feature, by feature key. */
    fun handle(modesMap: Map<Int, Int>) {}

    /** Reads the stored configurations again. */
    fun refresh() {}
}
