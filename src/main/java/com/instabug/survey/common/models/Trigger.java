package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** A survey's trigger, kept as the JSON object it was given in. */
public class Trigger implements Serializable {

    private String json = "{}";

    public static Trigger fromJson(String json) throws JSONException {
        Trigger trigger = new Trigger();
        // Invalid JSON throws here, so a kept trigger always parses again in toJson. The default
        // is an empty object.
        trigger.json = new JSONObject(json).toString();
        return trigger;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }
}
