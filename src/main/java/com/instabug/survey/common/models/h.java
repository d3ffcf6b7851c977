package com.instabug.survey.common.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/** A survey's trigger, kept as the JSON object it was given in. */
public class h implements Serializable {

    private String json = "{}";

    public static h b(String json) throws JSONException {
        h trigger = new h();
        trigger.json = new JSONObject(json).toString();
        return trigger;
    }

    public JSONObject c() throws JSONException {
        return new JSONObject(json);
    }
}
