/*
 * Supplies the cross-platform UI trace handler by passing every invoke call to the shared service
 * locator's tracking-handler creation method.
 */
package com.instabug.apm.uitrace.di;

import com.instabug.apm.di.Provider;
import com.instabug.apm.uitrace.handler.CrossPlatformUiTraceHandler;

public final class UiTraceHandlerProvider
        implements Provider<CrossPlatformUiTraceHandler> {
    @Override
    public CrossPlatformUiTraceHandler invoke() {
        return UiTraceServiceLocator.INSTANCE.createTrackingHandler();
    }
}
