/*
 * Supplies the factory that builds a UiTrace from a Long, returning the shared service locator's
 * UI trace factory on every invoke call.
 */
package com.instabug.apm.uitrace.di;

import com.instabug.apm.di.Provider;
import com.instabug.apm.uitrace.UiTrace;
import com.instabug.library.factory.ParameterizedFactory;

public final class UiTraceParameterizedFactoryProvider implements Provider<ParameterizedFactory<UiTrace, Long>> {
    @Override
    public ParameterizedFactory<UiTrace, Long> invoke() {
        return UiTraceServiceLocator.INSTANCE.getUiTraceFactory();
    }
}
