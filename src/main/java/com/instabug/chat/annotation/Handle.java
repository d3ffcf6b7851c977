package com.instabug.chat.annotation;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

/** A round handle drawn on a selected shape, where the user grabs it to resize it. */
public class Handle {
    /**
     * This is in canvas pixels, regardless of screen density.
     */
    private static final float RADIUS = 16f;
    private final PointF point = new PointF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public void setPosition(float x, float y) {
        point.set(x, y);
    }

    public void setPoint(PointF point) {
        // The point is copied, so later changes to the given point don't move the handle.
        this.point.set(point);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(point.x, point.y, RADIUS, paint);
    }
}
