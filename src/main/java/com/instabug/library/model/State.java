package com.instabug.library.model;

import android.content.Context;

import androidx.annotation.Nullable;

import com.instabug.library.core.InstabugCore;

/** What the SDK knows of the app at the time of an incident. */
public class State {
    /**
     * The only two values that the app status takes here.
     */
    public static final String APP_STATUS_FOREGROUND = "foreground";
    public static final String APP_STATUS_BACKGROUND = "background";

    @Nullable
    private String appStatus;
    @Nullable
    private String userAttributes;
    @Nullable
    private String sessionId;

    /** {@link #APP_STATUS_FOREGROUND} or {@link #APP_STATUS_BACKGROUND}. */
    @Nullable
    public String getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(@Nullable String appStatus) {
        this.appStatus = appStatus;
    }

    /** The user's attributes, as a JSON object of strings. */
    @Nullable
    public String getUserAttributes() {
        return userAttributes;
    }

    public void setUserAttributes(@Nullable String userAttributes) {
        this.userAttributes = userAttributes;
    }

    /** The id of the session the state was taken in. */
    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(@Nullable String sessionId) {
        this.sessionId = sessionId;
    }

    /** Builds the state of the app of {@code context}. */
    public static class Builder {
        @Nullable
        private final Context context;

        /**
         * A null context is allowed; the early state then reports the app as in the background.
         */
        public Builder(@Nullable Context context) {
            this.context = context;
        }

        /** The state that can be had before the SDK is fully up: whether the app is in the foreground. */
        public State buildEarlyState() {
            // Only the app status is set; the user attributes and session id stay null.
            State state = new State();
            // Without a context the app counts as in the background, whatever its real state.
            state.setAppStatus(context != null && InstabugCore.isAppOnForeground() ? APP_STATUS_FOREGROUND : APP_STATUS_BACKGROUND);
            return state;
        }
    }
}
