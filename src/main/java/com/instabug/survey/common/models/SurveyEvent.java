/*
 * Holds one entry of a survey's history and converts lists of entries to and from a JSON array of
 * objects with event_type and timestamp keys. Both converters use the same keys, so a list written
 * by toJsonArray reads back in the same order through fromJsonArray.
 */
package com.instabug.survey.common.models;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An event in a survey's history: its type ("show", "dismiss", ...) and when it happened. */
public class SurveyEvent implements Serializable {

    public static final String SHOW = "show";
    public static final String DISMISS = "dismiss";

    private final String type;
    private final long timestamp;

    public SurveyEvent(String type, long timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    /**
     * Throws JSONException if any element is not an object or lacks either key. The list built so
     * far is then lost.
     */
    public static ArrayList<SurveyEvent> fromJsonArray(JSONArray json) throws JSONException {
        ArrayList<SurveyEvent> events = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject event = json.getJSONObject(i);
            events.add(new SurveyEvent(event.getString("event_type"), event.getLong("timestamp")));
        }
        return events;
    }

    /**
     * An empty list gives an empty array. Each entry becomes an object like
     * {"event_type":"show","timestamp":1000}.
     */
    public static JSONArray toJsonArray(ArrayList<SurveyEvent> events) throws JSONException {
        JSONArray json = new JSONArray();
        for (SurveyEvent event : events) {
            json.put(new JSONObject().put("event_type", event.type).put("timestamp", event.timestamp));
        }
        return json;
    }
}
