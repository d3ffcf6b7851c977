/*
 * Holds an HTTP status code and the response body as text, as NetworkManager builds them for a
 * successful request.
 */
package com.instabug.library.networkv2;

/** A response's status code and body. */
public class RequestResponse {
    private final int responseCode;
    private final String responseBody;

    public RequestResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseBody() {
        return responseBody;
    }
}
