package com.instabug.library;

import androidx.annotation.Nullable;

import java.util.EnumMap;
import java.util.Map;

/** Texts that the host app puts in place of the SDK's own, by key. */
public class InstabugCustomTextPlaceHolder {
    public enum Key {
        FEATURES_REQUEST_ADD_FEATURE_TOAST,
        INVOCATION_HEADER,
        FRUSTRATING_EXPERIENCE_TITLE,
        COMMENT_FIELD_HINT_FOR_FRUSTRATING_EXPERIENCE
    }

    /**
     * One text per key: setting a key again replaces its text, and a null key throws, as EnumMap
     * rejects it.
     */
    private final Map<Key, String> placeHolders = new EnumMap<>(Key.class);

    public void set(Key key, String value) {
        placeHolders.put(key, value);
    }

    @Nullable
    public String get(Key key) {
        return placeHolders.get(key);
    }
}
