package com.instabug.library.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/** Geometry for drawing annotations; angles are in degrees, clockwise on screen. */
public final class DrawingUtility {
    private DrawingUtility() {
    }

    public static void drawLine(Canvas canvas, PointF from, PointF to, Paint paint) {
        canvas.drawLine(from.x, from.y, to.x, to.y, paint);
    }

    /**
     * Allocates a new point on every call. Use the form with out to reuse one.
     */
    public static PointF pointOnCircle(float radius, float angle, PointF center) {
        return pointOnCircle(radius, angle, center, new PointF());
    }

    /** Writes into out the point at the given angle and distance from center, and returns it. */
    public static PointF pointOnCircle(float radius, float angle, PointF center, PointF out) {
        // Angle 0 points along +x, and y grows downward, so 90 points down. For example, radius 10
        // at angle 90 about (0,0) gives (0,10).
        double radians = Math.toRadians(angle);
        out.set((float) (center.x + radius * Math.cos(radians)), (float) (center.y + radius * Math.sin(radians)));
        return out;
    }

    /** The point p turned by angle about (centerX, centerY). */
    public static PointF rotatePoint(float centerX, float centerY, float angle, PointF p) {
        double radians = Math.toRadians(angle);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        float dx = p.x - centerX;
        float dy = p.y - centerY;
        // For example, turning (1,0) by 90 about the origin gives (0,1), which is below the centre
        // on screen.
        return new PointF((float) (centerX + dx * cos - dy * sin), (float) (centerY + dx * sin + dy * cos));
    }

    /** Distance from p to the line through a and b. */
    public static double lineToPointDistance2D(PointF a, PointF b, PointF p) {
        double length = Math.hypot(b.x - a.x, b.y - a.y);
        // When a and b coincide there is no line, so the distance to a is returned instead of
        // dividing by 0.
        if (length == 0) {
            return Math.hypot(p.x - a.x, p.y - a.y);
        }
        // For example, with a (0,0), b (2,0) and p (1,3): |2*(-3) - (-1)*0| / 2 = 3.
        return Math.abs((b.x - a.x) * (a.y - p.y) - (a.x - p.x) * (b.y - a.y)) / length;
    }

    /** Points along every contour of the path, one pixel apart. */
    public static List<PointF> getPoints(Path path) {
        List<PointF> points = new ArrayList<>();
        PathMeasure measure = new PathMeasure(path, false);
        float[] position = new float[2];
        do {
            // Both ends are included: a contour of length 3 gives points at 0, 1, 2 and 3. The
            // do-while reads the first contour before nextContour moves on.
            for (float distance = 0; distance <= measure.getLength(); distance++) {
                measure.getPosTan(distance, position, null);
                points.add(new PointF(position[0], position[1]));
            }
        } while (measure.nextContour());
        return points;
    }
}
