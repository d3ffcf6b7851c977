package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** How often a survey is shown, kept as the JSON object it was given in. */
public class d implements Serializable {

    private String json = "{}";

    public static d b(String json) throws JSONException {
        d frequency = new d();
        frequency.json = new JSONObject(json).toString();
        return frequency;
    }

    public JSONObject g() throws JSONException {
        return new JSONObject(json);
    }
}
