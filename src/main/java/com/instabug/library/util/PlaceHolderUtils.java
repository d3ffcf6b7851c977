package com.instabug.library.util;

import androidx.annotation.Nullable;

import com.instabug.library.InstabugCustomTextPlaceHolder;
import com.instabug.library.settings.SettingsManager;

public final class PlaceHolderUtils {
    private PlaceHolderUtils() {
    }

    /** The host app's text for the key, or the fallback when it set none (null only with a null fallback). */
    public static String getPlaceHolder(InstabugCustomTextPlaceHolder.Key key, @Nullable String fallback) {
        // Null before the SDK has started; the fallback is used then.
        SettingsManager settings = SettingsManager.getInstance();
        InstabugCustomTextPlaceHolder placeHolders = settings == null ? null : settings.getCustomPlaceHolders();
        String value = placeHolders == null ? null : placeHolders.get(key);
        // An empty text counts as unset, so the fallback shows instead of a blank label.
        return value == null || value.isEmpty() ? fallback : value;
    }
}
