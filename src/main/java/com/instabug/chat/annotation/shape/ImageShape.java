/*
 * Base of the bitmap-based annotation shapes: it keeps the colour and the aspect ratio flag, draws
 * the bitmap, if there is one, at the top left of the source bounds, and moves bounds by an
 * offset; subclasses do the hit testing, resizing, outlines, handles and path.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;

import com.instabug.chat.annotation.AnnotationBounds;
import com.instabug.chat.annotation.Handle;

/** A shape that shows a bitmap at the top left of its bounds. */
public abstract class ImageShape {
    protected final int color;
    protected Bitmap bitmap;
    protected boolean lockAspectRatio;

    public ImageShape(int color) {
        this.color = color;
    }

    public void setLockAspectRatio(boolean lockAspectRatio) {
        this.lockAspectRatio = lockAspectRatio;
    }

    /**
     * dst is not read here and nothing is rotated; a null bitmap draws nothing.
     */
    public void drawRotated(Canvas canvas, AnnotationBounds src, AnnotationBounds dst) {
        if (bitmap != null) {
            drawBitmapAt(canvas, bitmap, src.left, src.top);
        }
    }

    /** Moves src to dst shifted by x and y. */
    public void translate(AnnotationBounds src, AnnotationBounds dst, int x, int y) {
        // Example: dst (10, 20, 50, 60) with x 5 and y -5 gives src (15, 15, 55, 55), so the size
        // stays the same.
        src.set(dst.left + x, dst.top + y, dst.right + x, dst.bottom + y);
    }

    public abstract void drawBitmapAt(Canvas canvas, Bitmap bitmap, float x, float y);

    public abstract Path toPath(AnnotationBounds bounds);

    public abstract boolean hitTest(PointF point, AnnotationBounds bounds);

    public abstract void resize(AnnotationBounds src, AnnotationBounds dst, boolean lockAspectRatio);

    public abstract void drawEdges(Canvas canvas, PointF p1, PointF p2, PointF p3, PointF p4);

    public abstract void drawHandles(Canvas canvas, AnnotationBounds bounds, Handle[] handles);
}
