/*
 * Reads the disk logging level from a JSON object or from its text. A missing or non-numeric level
 * becomes 0, which turns disk logging off.
 */
package com.instabug.library.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Disk-logging settings; level 0 turns disk logging off. */
public class LoggingSettings {
    private static final String LEVEL = "level";

    private int level;

    public void parse(JSONObject json) {
        level = json.optInt(LEVEL, 0);
    }

    public void fromJson(String json) throws JSONException {
        parse(new JSONObject(json));
    }

    public int getLevel() {
        return level;
    }
}
