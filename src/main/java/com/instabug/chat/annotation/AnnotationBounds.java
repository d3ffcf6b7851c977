package com.instabug.chat.annotation;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Bounds of an annotation shape: its axis-aligned box and, for a shape at an angle, its four
 * corners once they have been rotated.
 */
public class AnnotationBounds extends RectF {
    public boolean rotated;
    public final PointF topLeft = new PointF();
    public final PointF topRight = new PointF();
    public final PointF bottomRight = new PointF();
    public final PointF bottomLeft = new PointF();

    public AnnotationBounds() {
    }

    public AnnotationBounds(float left, float top, float right, float bottom) {
        super(left, top, right, bottom);
    }

    public void copyFrom(AnnotationBounds other) {
        set(other);
        rotated = other.rotated;
        topLeft.set(other.topLeft);
        topRight.set(other.topRight);
        bottomRight.set(other.bottomRight);
        bottomLeft.set(other.bottomLeft);
    }

    /** The corner that a resize drags: the bottom right one. */
    public PointF getAnchorPoint() {
        // Each call returns a new point, so a caller may change it freely.
        return new PointF(right, bottom);
    }
}
