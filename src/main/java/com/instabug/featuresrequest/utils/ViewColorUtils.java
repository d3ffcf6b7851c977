/*
 * Static helper that gives a text input layout's hint one fixed colour, and ignores a null layout.
 */
package com.instabug.featuresrequest.utils;

import android.content.res.ColorStateList;

import androidx.annotation.Nullable;

import com.google.android.material.textfield.TextInputLayout;

public final class ViewColorUtils {
    private ViewColorUtils() {
    }

    /** Colours the field's hint, focused or not. */
    public static void setTint(@Nullable TextInputLayout layout, int color) {
        if (layout == null) return;
        ColorStateList colors = ColorStateList.valueOf(color);
        // This sets the hint colour when the field is not focused, and the next line sets it when
        // focused.
        layout.setDefaultHintTextColor(colors);
        layout.setHintTextColor(colors);
    }
}
