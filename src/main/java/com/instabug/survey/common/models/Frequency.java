package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** How often a survey is shown, kept as the JSON object it was given in. */
public class Frequency implements Serializable {

    private String json = "{}";

    public static Frequency fromJson(String json) throws JSONException {
        Frequency frequency = new Frequency();
        // Parsing before keeping rejects malformed input with JSONException. Until then the value
        // is an empty object.
        frequency.json = new JSONObject(json).toString();
        return frequency;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(json);
    }
}
