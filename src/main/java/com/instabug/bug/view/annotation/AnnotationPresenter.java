/*
 * Forwards a loaded screenshot bitmap to the attached view, or tells the view no screenshot is
 * available when the bitmap is null.
 */
package com.instabug.bug.view.annotation;

import android.graphics.Bitmap;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.library.core.ui.BasePresenter;

class AnnotationPresenter extends BasePresenter<AnnotationView> implements BaseContract.Presenter {

    AnnotationPresenter(AnnotationView view) {
        super(view);
    }

    /**
     * Does nothing when the view reference is missing or no longer holds a view.
     */
    void onBitmapLoaded(Bitmap bitmap) {
        if (view != null) {
            AnnotationView annotationView = view.get();
            if (annotationView != null) {
                if (bitmap != null) {
                    annotationView.showScreenshot(bitmap);
                } else {
                    annotationView.onScreenshotUnavailable();
                }
            }
        }
    }

}
