/*
 * Supplies UI trace activity callbacks by passing every invoke call to the shared service
 * locator's creation method.
 */
package com.instabug.apm.uitrace.di;

import com.instabug.apm.di.Provider;
import com.instabug.apm.uitrace.activitycallbacks.ActivityCallbacks;

public final class UiTraceActivityCallbacksProvider implements Provider<ActivityCallbacks> {

    @Override
    public ActivityCallbacks invoke() {
        return UiTraceServiceLocator.INSTANCE.createActivityCallbacksHandler();
    }
}
