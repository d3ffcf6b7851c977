package com.instabug.bug.view.annotation;

import android.graphics.Bitmap;

import com.instabug.library.core.ui.BaseContract;

/**
 * Contract the annotation presenter uses to either show a screenshot or report that none exists.
 */
interface AnnotationView extends BaseContract.View {
    /**
     * Shows the given screenshot.
     *
     * @param screenshot: Bitmap that will be shown in a view.
     */
    void showScreenshot(Bitmap screenshot);

    /**
     * Called when no screenshot is available.
     */
    void onScreenshotUnavailable();
}
