/*
 * Runs crash diagnostics on lifecycle events: on each start it fetches diagnostic events with the
 * default event settings, turns each reason into a diagnostic event and passes it to the locator's
 * reporter. It also hands the backend's features response to the diagnostics configuration
 * handler.
 */
package com.instabug.commons.diagnostics

import android.content.Context
import com.instabug.commons.DiagnosticEventsProvider
import com.instabug.commons.LifecycleListener
import com.instabug.commons.ReasonProvider
import com.instabug.commons.configurations.ConfigurationsListener
import com.instabug.commons.diagnostics.di.DiagnosticsLocator
import com.instabug.commons.utils.CommonsUtils
import com.instabug.library.Instabug
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent

internal class DiagnosticsHandler : LifecycleListener {
    /**
     * Looked up through the locator on every access, not held, so each response goes to the
     * handler the locator returns at that moment.
     */
    private val configHandler: ConfigurationsListener
        get() = DiagnosticsLocator.getConfigHandler()

    override fun onWake() {

    }

    override fun onSleep() {

    }

    private fun reportDiagnostics(context: Context) {
        // Nothing is fetched at all while the commons module reports itself disabled.
        if (!CommonsUtils.isEnabled()) return
        DiagnosticEventsProvider().fetch(context, DiagnosticsDefaults.getEventsConfig())
            .reasons
            .asSequence()
            .map(ReasonProvider::internalReason)
            .map { it.toDiagnosticEvent() }
            .forEach(DiagnosticsLocator.getReporter()::report)
    }

    override fun onStart(context: Context) {
        // Uses the SDK's application context, not the passed one; when that is null, nothing is
        // reported.
        Instabug.getApplicationContext()?.let {
            reportDiagnostics(it)
        }
    }

    override fun onInit(context: Context) {
    }

    override fun onDestroy() {
    }


    override fun onCoreEvent(sdkCoreEvent: IBGSdkCoreEvent) {
        if (sdkCoreEvent is IBGSdkCoreEvent.FeaturesFetched) {
            configHandler.onResponse(sdkCoreEvent.response)
        }
    }

}
