/*
 * Base of the stroked annotation shapes: it sets up the two paints that subclasses draw with, and
 * leaves drawing, hit testing, resizing, moving, the path and the handles to them.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.instabug.chat.annotation.AnnotationBounds;
import com.instabug.chat.annotation.Handle;

/** A shape drawn as a stroke of one colour and width; its edges show while it is selected. */
public abstract class StrokeShape {
    protected final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StrokeShape(int color, float strokeWidth) {
        // Round caps and joins keep the ends and corners of a thick stroke rounded.
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The edge paint has the shape's colour and a fixed width of 2 pixels; its style stays at
        // the Paint default, fill.
        edgePaint.setColor(color);
        edgePaint.setStrokeWidth(2f);
    }

    public abstract void drawRotated(Canvas canvas, AnnotationBounds src, AnnotationBounds dst);

    public abstract boolean hitTest(PointF point, AnnotationBounds bounds);

    public abstract void resize(AnnotationBounds src, AnnotationBounds dst, boolean lockAspectRatio);

    public abstract void drawHandles(Canvas canvas, AnnotationBounds bounds, Handle[] handles);

    public abstract void translate(AnnotationBounds src, AnnotationBounds dst, int x, int y);

    public abstract Path toPath(AnnotationBounds bounds);

    public abstract void drawEdges(Canvas canvas, PointF p1, PointF p2, PointF p3, PointF p4);
}
