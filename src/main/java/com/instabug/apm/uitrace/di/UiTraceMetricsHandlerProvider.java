/*
 * Supplies the UI trace cache sync handler by returning whatever the shared service locator's UI
 * trace handler getter gives.
 */
package com.instabug.apm.uitrace.di;

import com.instabug.apm.di.Provider;
import com.instabug.apm.uitrace.handler.UiTraceCacheSyncHandler;

public final class UiTraceMetricsHandlerProvider implements Provider<UiTraceCacheSyncHandler> {
    @Override
    public UiTraceCacheSyncHandler invoke() {
        return UiTraceServiceLocator.INSTANCE.getUiTraceHandler();
    }
}
