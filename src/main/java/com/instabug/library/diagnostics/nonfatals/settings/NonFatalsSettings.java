/*
 * Holds one flag, read from a JSON object or from its text.
 */
package com.instabug.library.diagnostics.nonfatals.settings;

import org.json.JSONException;
import org.json.JSONObject;

/** Whether the SDK reports its own non-fatals. */
public class NonFatalsSettings {
    private boolean enabled;

    public void parse(JSONObject json) {
        // A missing "enabled" key turns reporting off.
        enabled = json.optBoolean("enabled", false);
    }

    public void fromJson(String json) throws JSONException {
        // Malformed text throws before the flag changes.
        parse(new JSONObject(json));
    }

    public boolean isEnabled() {
        return enabled;
    }
}
