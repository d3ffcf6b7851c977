package com.instabug.terminations.configuration

import com.instabug.commons.configurations.ConfigurationsListener

/** Follows the backend's configurations of the terminations; the first commit names none of them. */
internal class TerminationsConfigurationImpl : ConfigurationsListener {
    override fun onResponse(response: String?) {}

    override fun onReset() {}
}
