/*
 * Wraps a Material Snackbar so callers can tint it and put a sized drawable before or after its
 * message; the other methods pass straight through to the snackbar.
 */
package com.instabug.featuresrequest.ui.custom;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.instabug.featuresrequest.R;
import com.instabug.library.view.ViewUtils;

/** A snackbar whose text may carry an icon at its start or end. */
public class FeatureSnackbar {
    private final Snackbar snackbar;

    private FeatureSnackbar(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public static FeatureSnackbar make(View view, String text, int duration) {
        return new FeatureSnackbar(Snackbar.make(view, text, duration));
    }

    public void setBackgroundColor(int color) {
        snackbar.getView().setBackgroundColor(color);
    }

    public void setStartIcon(int drawableRes, float sizeDp) {
        setIcon(drawableRes, sizeDp, true);
    }

    public void setEndIcon(int drawableRes, float sizeDp) {
        setIcon(drawableRes, sizeDp, false);
    }

    private void setIcon(int drawableRes, float sizeDp, boolean start) {
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        Drawable icon = ContextCompat.getDrawable(snackbar.getContext(), drawableRes);
        // If the message view or the drawable can't be found, nothing changes.
        if (text == null || icon == null) return;
        int size = ViewUtils.convertDpToPx(snackbar.getContext(), sizeDp);
        // setCompoundDrawablesRelative draws with the drawable's own bounds, so they are set to a
        // size-by-size square first.
        icon.setBounds(0, 0, size, size);
        // Start and end follow the layout direction; each call clears the other side, so setting a
        // start icon removes an end icon.
        text.setCompoundDrawablesRelative(start ? icon : null, null, start ? null : icon, null);
    }

    public void setDuration(int duration) {
        snackbar.setDuration(duration);
    }

    public View getView() {
        return snackbar.getView();
    }

    public void show() {
        snackbar.show();
    }
}
