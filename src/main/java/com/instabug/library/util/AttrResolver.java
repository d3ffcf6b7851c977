package com.instabug.library.util;

import android.content.Context;
import android.util.TypedValue;

public final class AttrResolver {
    private AttrResolver() {
    }

    /** The colour that the context's theme gives the attribute. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a referenced colour is followed. An attribute the theme lacks
        // leaves data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
