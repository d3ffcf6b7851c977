/*
 * On an IO thread, sends a GET to /features. On success it posts the raw body as FeaturesFetched
 * and then Features.Updated; a failure is only logged.
 */
package com.instabug.library.core;

import com.instabug.library.core.eventbus.coreeventbus.IBGCoreEventPublisher;
import com.instabug.library.core.eventbus.coreeventbus.IBGSdkCoreEvent;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.InstabugSDKLogger;
import com.instabug.library.util.threading.PoolProvider;

/**
 * Fetches the features response from the backend and tells the SDK's features about it.
 */
public final class FeaturesFetcher {
    private FeaturesFetcher() {
    }

    public static void fetch() {
        // The bus delivers synchronously, so subscribers get these events on the thread that runs
        // the callbacks.
        PoolProvider.postIOTask(() -> new NetworkManager().doRequestOnSameThread(1,
                new Request(Request.GET, "/features", null),
                new Request.Callbacks<RequestResponse, Throwable>() {
                    @Override
                    public void onSucceeded(RequestResponse response) {
                        // The raw body goes out first, so Instabug updates its logging and
                        // non-fatal settings before any feature hears Updated.
                        IBGCoreEventPublisher.INSTANCE.post(new IBGSdkCoreEvent.FeaturesFetched(response.getResponseBody()));
                        IBGCoreEventPublisher.INSTANCE.post(IBGSdkCoreEvent.Features.Updated.INSTANCE);
                    }

                    @Override
                    public void onFailed(Throwable error) {
                        // No event is posted, so the settings from the last successful fetch stay
                        // in place.
                        InstabugSDKLogger.e("IBG-Core", "Fetching features failed", error);
                    }
                }));
    }
}
