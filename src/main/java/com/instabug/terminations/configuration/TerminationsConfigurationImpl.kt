package com.instabug.terminations.configuration

import com.instabug.commons.configurations.ConfigurationsListener

/** Follows the backend's configurations of the terminations; it reads none of them yet. */
internal class TerminationsConfigurationImpl : ConfigurationsListener {
    /**
     * A response, null included, and a reset both leave nothing changed.
     */
    override fun onResponse(response: String?) {}

    override fun onReset() {}
}
