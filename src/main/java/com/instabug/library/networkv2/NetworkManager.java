/*
 * Sends a Request synchronously over HttpURLConnection to the settings' API base URL plus the
 * endpoint, writes any JSON body as UTF-8, and reports through callbacks. A 2xx code succeeds with
 * the body read as text. A 429 fails with a RateLimitedException only when the caller asks for it;
 * any other code or I/O error fails with an IOException.
 */
package com.instabug.library.networkv2;

import com.instabug.library.networkv2.request.Request;
import com.instabug.library.settings.SettingsManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Sends requests to the backend at the base URL of the settings. */
public class NetworkManager {
    private static final int TOO_MANY_REQUESTS = 429;

    /** Sends the request on the calling thread and answers through the callbacks. */
    public void doRequestOnSameThread(int requestType, Request request, Request.Callbacks<RequestResponse, Throwable> callbacks) {
        // Rate limits are not singled out on this path, so a 429 fails as a plain IOException.
        doRequestOnSameThread(requestType, request, false, callbacks);
    }

    /**
     * As above; with handleRateLimit, a refusal for too many requests fails with a
     * {@link RateLimitedException}.
     */
    public void doRequestOnSameThread(int requestType, Request request, boolean handleRateLimit,
                                      Request.Callbacks<RequestResponse, Throwable> callbacks) {
        try {
            HttpURLConnection connection = open(request);
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                callbacks.onSucceeded(new RequestResponse(code, read(connection.getInputStream())));
            } else if (handleRateLimit && code == TOO_MANY_REQUESTS) {
                // Retry-After is read as whole seconds; a missing or non-numeric header gives a
                // period of 0.
                callbacks.onFailed(new RateLimitedException(connection.getHeaderFieldInt("Retry-After", 0)));
            } else {
                // Every other non-2xx code, including a 429 that is not handled, fails with the
                // endpoint and the code in the message.
                callbacks.onFailed(new IOException("Request to " + request.getEndpoint() + " failed with " + code));
            }
            connection.disconnect();
        } catch (IOException e) {
            callbacks.onFailed(e);
        }
    }

    private HttpURLConnection open(Request request) throws IOException {
        SettingsManager settings = SettingsManager.getInstance();
        String baseUrl = settings == null ? null : settings.getApiBaseUrl();
        // Without settings or a base URL there is nowhere to send. This IOException is caught in
        // the caller and passed to onFailed.
        if (baseUrl == null) throw new IOException("No API base URL is set");
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.getEndpoint()).openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("Accept", "application/json");
        if (request.getBody() != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBody().toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4 KB chunks until read returns -1 at the end of the stream.
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
