/*
 * Each call makes a new handler, told whether this device runs below Android Q, API level 29.
 */
package com.instabug.apm.screenloading

import android.os.Build
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandler
import com.instabug.apm.handler.uitrace.uiloading.UiLoadingMetricHandlerImpl
import com.instabug.library.BuildFieldsProvider
import com.instabug.library.factory.Factory

/** Makes a screen's metric handler for this device's API level. */
internal class UiLoadingMetricHandlerFactory : Factory<UiLoadingMetricHandler> {
    /**
     * The flag is true on API 28 and lower and false from API 29 on.
     */
    override fun create(): UiLoadingMetricHandler =
        UiLoadingMetricHandlerImpl(BuildFieldsProvider.provideBuildVersion() < Build.VERSION_CODES.Q)
}
