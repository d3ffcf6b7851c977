package com.instabug.library.internal.storage.cache;

import org.json.JSONException;

/** A model that is stored as JSON text. */
public interface Cacheable {
    /**
     * Fills this object from the JSON text. Malformed text throws a JSONException.
     */
    void fromJson(String jsonString) throws JSONException;

    String toJson() throws JSONException;
}
