/*
 * Converts a length in density-independent pixels to whole screen pixels: 10 dp at density 1.5
 * gives 15.
 */
package com.instabug.library.view;

import android.content.Context;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static int convertDpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
