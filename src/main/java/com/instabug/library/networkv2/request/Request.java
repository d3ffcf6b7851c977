package com.instabug.library.networkv2.request;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/** An HTTP request to the SDK's backend: a method, an endpoint under the base URL, a JSON body. */
public class Request {
    public static final String GET = "GET";
    public static final String POST = "POST";

    private final String method;
    /**
     * A path appended to the API base URL, starting with '/'.
     */
    private final String endpoint;
    /**
     * Null sends no body and no Content-Type header.
     */
    @Nullable
    private final JSONObject body;

    public Request(String method, String endpoint, @Nullable JSONObject body) {
        this.method = method;
        this.endpoint = endpoint;
        this.body = body;
    }

    public String getMethod() {
        return method;
    }

    public String getEndpoint() {
        return endpoint;
    }

    @Nullable
    public JSONObject getBody() {
        return body;
    }

    public interface Callbacks<T, K> {
        void onSucceeded(T response);

        void onFailed(K error);

        /**
         * Empty by default, so callers need not handle a lost connection.
         */
        default void onDisconnected() {
        }
    }
}
