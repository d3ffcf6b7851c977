package com.instabug.anr.model;

import androidx.annotation.Nullable;

import com.instabug.library.model.State;

/** An ANR incident: the app's main thread was blocked. */
public class AnrModel {
    @Nullable
    private String errorJson;
    @Nullable
    private State state;
    @Nullable
    private String temporaryServerToken;

    /** The incident's JSON, whose "error" object holds the "exception" text. */
    @Nullable
    public String getErrorJson() {
        return errorJson;
    }

    public void setErrorJson(@Nullable String errorJson) {
        this.errorJson = errorJson;
    }

    @Nullable
    public State getState() {
        return state;
    }

    public void setState(@Nullable State state) {
        this.state = state;
    }

    /** The id the backend gave the incident, or a rate-limited one. */
    @Nullable
    public String getTemporaryServerToken() {
        return temporaryServerToken;
    }

    public void setTemporaryServerToken(@Nullable String temporaryServerToken) {
        this.temporaryServerToken = temporaryServerToken;
    }
}
