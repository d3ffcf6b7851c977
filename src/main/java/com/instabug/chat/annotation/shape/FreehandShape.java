/*
 * Draws a recorded freehand stroke stretched to fill the bounds it is given, and hit-tests touches
 * against the recorded points. drawRotated stores the path-to-bounds mapping in a field, and
 * hitTest maps points through it, so hit testing follows the last draw.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.chat.annotation.AnnotationBounds;
import com.instabug.library.util.DrawingUtility;

import java.util.List;

public class FreehandShape extends RotatableRectShape {
	private final RectF bounds;
	private final Paint paint;
	private Path recordedPath;

	private List points;

	private Matrix matrix;

	/**
	 * Rotation 0 keeps the inherited corner logic off. The paint is copied, so later changes to
	 * the caller's paint leave this stroke alone, and bounds are measured once from the path as
	 * given.
	 */
	public FreehandShape(Path path, float strokeWidth, Paint paint, List points) {
		super(paint.getColor(), strokeWidth, 0);

		recordedPath = path;
		this.paint = new Paint(paint);
		this.points = points;
		bounds = new RectF();
		path.computeBounds(bounds, true);
		matrix = new Matrix();
	}

	@Override
	public void drawRotated(Canvas canvas, AnnotationBounds src, AnnotationBounds dst) {
		matrix.reset();
		Path path = new Path(this.recordedPath);
		// FILL scales each axis on its own: a path spanning 100 by 50 drawn into a 200 by 200 rect
		// is scaled by 2 and 4.
		matrix.setRectToRect(bounds, new RectF(src), Matrix.ScaleToFit.FILL);
		path.transform(matrix);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean hitTest(PointF point, AnnotationBounds bounds) {
		// Before any draw the matrix is identity, so raw points are tested; a hit is a point
		// within 50 units of the touch on both axes.
		RectF hitArea = new RectF(point.x - 50, point.y - 50, point.x + 50, point.y + 50);
		for (int i = 0; i < points.size(); i++) {
			float[] array = new float[]{
					((PointF) points.get(i)).x,
					((PointF) points.get(i)).y
			};
			float[] out = new float[2];
			matrix.mapPoints(out, array);
			if (hitArea.contains(out[0], out[1])) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void resize(AnnotationBounds src, AnnotationBounds dst, boolean lockAspectRatio) {
		boolean unchanged = Math.abs(dst.width() - src.width()) < 1 &&
				Math.abs(dst.height() - src.height()) < 1;
		if (unchanged) {
			dst.copyFrom(src);
		} else {
			float scale = Math.max(
					src.width() / dst.width(),
					src.height() / dst.height()
			);
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale, dst.centerX(), dst.centerY());
			matrix.mapRect(dst);
		}
	}

	@Override
	public void drawEdges(Canvas canvas, PointF p1, PointF p2, PointF p3, PointF p4) {
		DrawingUtility.drawLine(canvas, p1, p2, edgePaint);
		DrawingUtility.drawLine(canvas, p1, p4, edgePaint);
		DrawingUtility.drawLine(canvas, p2, p3, edgePaint);
		DrawingUtility.drawLine(canvas, p3, p4, edgePaint);
	}
}
