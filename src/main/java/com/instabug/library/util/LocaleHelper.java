/*
 * Tells whether the context's resources lay views out right to left.
 */
package com.instabug.library.util;

import android.content.Context;
import android.view.View;

public final class LocaleHelper {
    private LocaleHelper() {
    }

    public static boolean isRTL(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
