/*
 * Holds a feature request and its requester and turns them into the JSON body sent to the backend.
 */
package com.instabug.featuresrequest.models;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/** A feature that the user asks for, with who asked. */
public class FeatureRequest {
    private final String userName;
    private final String userEmail;
    @Nullable
    private final String pushToken;
    /**
     * Title and description start empty, so toJson sends empty strings when the setters are never
     * called.
     */
    private String title = "";
    private String description = "";

    public FeatureRequest(String userName, String userEmail, @Nullable String pushToken) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.pushToken = pushToken;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * putOpt leaves push_token out of the body when the token is null.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("description", description)
                .put("name", userName)
                .put("email", userEmail)
                .putOpt("push_token", pushToken);
    }

    @Override
    public String toString() {
        // Shows only the title, leaving the user's name and email out of logs.
        return "FeatureRequest{title='" + title + "'}";
    }
}
