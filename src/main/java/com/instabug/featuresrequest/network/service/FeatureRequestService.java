/*
 * Posts a feature request's JSON to /feature_requests on an IO thread and reports the outcome
 * through the caller's callbacks, which run on that IO thread rather than on the caller's.
 */
package com.instabug.featuresrequest.network.service;

import com.instabug.featuresrequest.models.FeatureRequest;
import com.instabug.library.networkv2.NetworkManager;
import com.instabug.library.networkv2.RequestResponse;
import com.instabug.library.networkv2.request.Request;
import com.instabug.library.util.threading.PoolProvider;

import org.json.JSONException;

/** Sends feature requests to the backend, off the calling thread. */
public class FeatureRequestService {
    private static final String ENDPOINT = "/feature_requests";
    /**
     * One shared instance holding no state; each sync builds its own request and network manager.
     */
    private static final FeatureRequestService INSTANCE = new FeatureRequestService();

    public static FeatureRequestService getInstance() {
        return INSTANCE;
    }

    /** Answers true once the backend has taken the request, on the IO thread. */
    public void sync(FeatureRequest featureRequest, Request.Callbacks<Boolean, Throwable> callbacks) {
        PoolProvider.postIOTask(() -> {
            Request request;
            // Serialization fails before any network call; the failure goes to the callbacks and
            // nothing is sent.
            try {
                request = new Request(Request.POST, ENDPOINT, featureRequest.toJson());
            } catch (JSONException e) {
                callbacks.onFailed(e);
                return;
            }
            // The request runs on this IO thread; the response body is ignored and success is
            // reported as true.
            new NetworkManager().doRequestOnSameThread(1, request, new Request.Callbacks<RequestResponse, Throwable>() {
                @Override
                public void onSucceeded(RequestResponse response) {
                    callbacks.onSucceeded(true);
                }

                @Override
                public void onFailed(Throwable error) {
                    callbacks.onFailed(error);
                }
            });
        });
    }
}
