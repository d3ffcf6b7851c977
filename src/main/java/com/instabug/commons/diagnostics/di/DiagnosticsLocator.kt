/*
 * Hands out the exit diagnostics' parts: one config provider and one reporter, each made on first
 * use, with the reporter built over that same provider, and a new configurations handler on each
 * call.
 */
package com.instabug.commons.diagnostics.di

import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.diagnostics.configurations.CrashConfigurationsHandler
import com.instabug.commons.diagnostics.configurations.DiagnosticsConfigProvider
import com.instabug.commons.diagnostics.reporter.DiagnosticsReporter

internal object DiagnosticsLocator {
    private val configProviderLazy = lazy { DiagnosticsConfigProvider() }
    private val reporterLazy = lazy { DiagnosticsReporter(getConfigProvider()) }

    @JvmStatic
    fun getConfigHandler(): ConfigurationsListener = CrashConfigurationsHandler()

    @JvmStatic
    fun getReporter(): DiagnosticsReporter = reporterLazy.value

    @JvmStatic
    fun getConfigProvider(): DiagnosticsConfigProvider = configProviderLazy.value
}
