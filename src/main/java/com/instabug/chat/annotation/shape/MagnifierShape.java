/*
 * Draws its bitmap magnified and cut to a circle, and uses that circle for touches and for its
 * single handle. drawBitmapAt records the circle's centre and radius, which hitTest and
 * drawHandles read, so both follow the last draw; before it the circle has radius 0 at the origin
 * and the handle falls back to the bounds' anchor point.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.instabug.chat.annotation.AnnotationBounds;
import com.instabug.chat.annotation.Handle;
import com.instabug.chat.annotation.utility.BitmapScaler;
import com.instabug.library.settings.SettingsManager;
import com.instabug.library.util.DrawingUtility;

public class MagnifierShape extends ImageShape {
	private float radius;
	private float centerX;
	private float centerY;
	private PointF handlePoint;

	public MagnifierShape(Bitmap bitmap) {
		super(Color.RED);
		this.bitmap = bitmap;
		setLockAspectRatio(true);
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public void drawBitmapAt(Canvas canvas, Bitmap bitmap, float x, float y) {
		// Integer halves are taken before min: a 301 by 200 bitmap drawn at (10, 20) gives radius
		// 100 and centre (160.5, 120).
		radius = Math.min(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		centerX = x + (bitmap.getWidth() / 2f);
		centerY = y + (bitmap.getHeight() / 2f);

		// The handle sits on the circle's edge at an angle of 45 from the centre.
		handlePoint = DrawingUtility.pointOnCircle(radius, 45f, new PointF(centerX, centerY));

		canvas.drawBitmap(BitmapScaler.toCircle(BitmapScaler.magnify(bitmap, 200)), x, y, null);
	}

	@Override
	public Path toPath(AnnotationBounds bounds) {
		return null;
	}

	@Override
	public boolean hitTest(PointF point, AnnotationBounds bounds) {
		Region region = new Region();

		RectF circleBounds = new RectF();
		Path path = new Path();
		path.addCircle(centerX, centerY, radius, Path.Direction.CW);
		path.computeBounds(circleBounds, true);

		// The clip region is the circle's box truncated to ints, and the touch point is truncated
		// the same way before the check.
		region.setPath(path, new Region((int) circleBounds.left, (int) circleBounds.top,
				(int) circleBounds.right, (int) circleBounds.bottom));

		return region.contains((int) point.x, (int) point.y);
	}

	@Override
	public void resize(AnnotationBounds src, AnnotationBounds dst, boolean lockAspectRatio) {
		// Sizes within 1 unit count as unchanged; otherwise dst scales about its own centre by the
		// larger src/dst ratio, so src 200x100 with dst 100x100 gives scale 2 and a 200x200 dst.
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

	}

	@Override
	public void drawHandles(Canvas canvas, AnnotationBounds bounds, Handle[] handles) {
		PointF p;
		if (handlePoint == null) {
			p = bounds.getAnchorPoint();
		} else {
			p = handlePoint;
		}
		// Only handles[2] is placed and drawn, so the array needs at least three entries.
		handles[2].setPoint(p);
		handles[2].setColor(SettingsManager.getInstance().getPrimaryColor());
		handles[2].draw(canvas);
	}

}
