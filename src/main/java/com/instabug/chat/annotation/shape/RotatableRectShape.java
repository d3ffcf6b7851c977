/*
 * Draws a stroked rectangle that may be turned by a fixed angle, keeping an axis-aligned box and
 * four free corner points in the AnnotationBounds it is handed. For angles other than 0, 90 and
 * 180, toPath or drawRotated first rotate the box corners about its centre once and flag the
 * bounds as rotated. Later drags go through the move methods, which move one corner, re-place its
 * two neighbours from it and then from the opposite corner, and reset the box around the new
 * outline. At the listed angles the shape is drawn, hit-tested and given handles as a plain
 * rectangle, and the move methods do nothing.
 */
package com.instabug.chat.annotation.shape;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.instabug.chat.annotation.AnnotationBounds;
import com.instabug.chat.annotation.Handle;
import com.instabug.library.util.DrawingUtility;

import java.util.List;

public class RotatableRectShape extends StrokeShape {
	/**
	 * Shared outline rebuilt by updatePath; toPath returns this same object, so a later call
	 * overwrites what an earlier caller holds.
	 */
	protected Path path = new Path();
	/**
	 * Angle compared against 0, 90 and 180 and offset by 90, 180 or 270 when corners are placed;
	 * this class never changes it after construction.
	 */
	protected int rotation;

	public RotatableRectShape(int color, float strokeWidth, int rotation) {
		super(color, strokeWidth);
		this.rotation = rotation;
	}

	private void drawShapePath(Canvas canvas, AnnotationBounds bounds) {
		canvas.drawPath(toPath(bounds), strokePaint);
	}

	public void moveBottomRight(float x, float y, AnnotationBounds bounds) {
		// Drags only act on rotated shapes, and updateBounds must follow the corner update so the
		// box matches the moved corners.
		if (isRotated()) {
			updateBottomRight(x, y, bounds, true);
			updateBounds(bounds);
		}
	}

	public void moveBottomLeft(float x, float y, AnnotationBounds bounds) {
		if (isRotated()) {
			updateBottomLeft(x, y, bounds, true);
			updateBounds(bounds);
		}
	}

	@Override
	public void drawRotated(Canvas canvas, AnnotationBounds src, AnnotationBounds dst) {
		// The rotated flag makes the corner rotation happen once per bounds, so corners moved by
		// later drags are not reset on the next draw. Corners are read from src but written to
		// dst, and only dst is flagged.
		if (this.isRotated() && !src.rotated) {
			dst.rotated = true;

			float centerX = src.centerX();
			float centerY = src.centerY();
			PointF topLeft = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(src.left, src.top));
			PointF topRight = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(src.right, src.top));
			PointF bottomRight = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(src.right, src.bottom));
			PointF bottomLeft = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(src.left, src.bottom));

			dst.topLeft.set(topLeft);
			dst.topRight.set(topRight);
			dst.bottomRight.set(bottomRight);
			dst.bottomLeft.set(bottomLeft);
		}
		// Drawing always uses src; toPath then computes src's own corners if src is not yet
		// flagged.
		drawShape(canvas, src);
	}

	public void moveTopRight(float x, float y, AnnotationBounds bounds) {
		if (isRotated()) {
			updateTopRight(x, y, bounds, true);
			updateBounds(bounds);
		}
	}

	// right angles are handled as a plain rectangle
	private boolean isRotated() {
		return rotation != 0 && rotation != 180 && rotation != 90;
	}

	// moves the top right corner and realigns its neighbouring corners
	private void updateTopRight(float x, float y, AnnotationBounds bounds, boolean keepOthers) {
		bounds.topRight.set(x, y);

		// dist is what lineToPointDistance2D gives for the new corner against the left edge;
		// topLeft is placed that far from topRight at rotation+180 while it lies to the left or
		// above, else at rotation. With rotation 30 and topLeft to the left, it goes at 210. If
		// the two points coincide no branch runs and topLeft stays put.
		float dist = (float) DrawingUtility.lineToPointDistance2D(bounds.bottomLeft, bounds.topLeft, bounds.topRight);
		if (bounds.topRight.x > bounds.topLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.topRight, bounds.topLeft);
		} else if (bounds.topRight.y > bounds.topLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.topRight, bounds.topLeft);
		} else if (bounds.topRight.x < bounds.topLeft.x || bounds.topRight.y < bounds.topLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.topRight, bounds.topLeft);
		}

		// bottomRight is placed at rotation+90 while it lies below or to the left of the new
		// corner, else at rotation+270.
		dist = (float) DrawingUtility.lineToPointDistance2D(bounds.bottomLeft, bounds.bottomRight, bounds.topRight);
		if (bounds.topRight.y < bounds.bottomRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.topRight, bounds.bottomRight);
		} else if (bounds.topRight.x > bounds.bottomRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.topRight, bounds.bottomRight);
		} else if (bounds.topRight.y > bounds.bottomRight.y || bounds.topRight.x < bounds.bottomRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.topRight, bounds.bottomRight);
		}

		// keepOthers is false in the nested call, so recursion stops after one level; the opposite
		// corner keeps its position and re-places topLeft and bottomRight from itself, giving the
		// final neighbours.
		if (keepOthers) {
			updateBottomLeft(bounds.bottomLeft.x, bounds.bottomLeft.y, bounds, false);
		}
	}

	// moves the bottom right corner and realigns its neighbouring corners
	private void updateBottomRight(float x, float y, AnnotationBounds bounds, boolean keepOthers) {
		bounds.bottomRight.set(x, y);

		// Mirror of updateTopRight: topRight goes at rotation+270 while it lies above or to the
		// right of the new corner, else rotation+90; bottomLeft then at rotation+180 while to the
		// left or above, else rotation.
		float dist = (float) DrawingUtility.lineToPointDistance2D(bounds.topLeft, bounds.topRight, bounds.bottomRight);
		if (bounds.bottomRight.y > bounds.topRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.bottomRight, bounds.topRight);
		} else if (bounds.bottomRight.x < bounds.topRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.bottomRight, bounds.topRight);
		} else if (bounds.bottomRight.y < bounds.topRight.y || bounds.bottomRight.x > bounds.topRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.bottomRight, bounds.topRight);
		}

		dist = (float) DrawingUtility.lineToPointDistance2D(bounds.topLeft, bounds.bottomLeft, bounds.bottomRight);
		if (bounds.bottomRight.x > bounds.bottomLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.bottomRight, bounds.bottomLeft);
		} else if (bounds.bottomRight.y > bounds.bottomLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.bottomRight, bounds.bottomLeft);
		} else if (bounds.bottomRight.x < bounds.bottomLeft.x || bounds.bottomRight.y < bounds.bottomLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.bottomRight, bounds.bottomLeft);
		}

		if (keepOthers) {
			// Second pass from the diagonally opposite corner, which re-places topRight and
			// bottomLeft.
			updateTopLeft(bounds.topLeft.x, bounds.topLeft.y, bounds, false);
		}
	}

	// moves the bottom left corner and realigns its neighbouring corners
	private void updateBottomLeft(float x, float y, AnnotationBounds bounds, boolean keepOthers) {
		bounds.bottomLeft.set(x, y);

		// topLeft goes at rotation+270 while above or to the right of the new corner, else
		// rotation+90; bottomRight then at rotation while to the right or below, else
		// rotation+180.
		float dist = (float) DrawingUtility.lineToPointDistance2D(bounds.topRight, bounds.topLeft, bounds.bottomLeft);
		if (bounds.bottomLeft.y > bounds.topLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.bottomLeft, bounds.topLeft);
		} else if (bounds.bottomLeft.x < bounds.topLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.bottomLeft, bounds.topLeft);
		} else if (bounds.bottomLeft.y < bounds.topLeft.y || bounds.bottomLeft.x > bounds.topLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.bottomLeft, bounds.topLeft);
		}

		dist = (float) DrawingUtility.lineToPointDistance2D(bounds.topRight, bounds.bottomRight, bounds.bottomLeft);
		if (bounds.bottomLeft.x < bounds.bottomRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.bottomLeft, bounds.bottomRight);
		} else if (bounds.bottomLeft.y < bounds.bottomRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.bottomLeft, bounds.bottomRight);
		} else if (bounds.bottomLeft.x > bounds.bottomRight.x || bounds.bottomLeft.y > bounds.bottomRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.bottomLeft, bounds.bottomRight);
		}

		if (keepOthers) {
			updateTopRight(bounds.topRight.x, bounds.topRight.y, bounds, false);
		}
	}

	// moves the top left corner and realigns its neighbouring corners
	private void updateTopLeft(float x, float y, AnnotationBounds bounds, boolean keepOthers) {
		bounds.topLeft.set(x, y);

		// topRight goes at rotation while to the right or below, else rotation+180; bottomLeft
		// then at rotation+90 while below or to the left, else rotation+270.
		float dist = (float) DrawingUtility.lineToPointDistance2D(bounds.bottomRight, bounds.topRight, bounds.topLeft);
		if (bounds.topLeft.x < bounds.topRight.x) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.topLeft, bounds.topRight);
		} else if (bounds.topLeft.y < bounds.topRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation, bounds.topLeft, bounds.topRight);
		} else if (bounds.topLeft.x > bounds.topRight.x || bounds.topLeft.y > bounds.topRight.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 180, bounds.topLeft, bounds.topRight);
		}

		dist = (float) DrawingUtility.lineToPointDistance2D(bounds.bottomRight, bounds.bottomLeft, bounds.topLeft);
		if (bounds.topLeft.y < bounds.bottomLeft.y) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.topLeft, bounds.bottomLeft);
		} else if (bounds.topLeft.x > bounds.bottomLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 90, bounds.topLeft, bounds.bottomLeft);
		} else if (bounds.topLeft.y > bounds.bottomLeft.y || bounds.topLeft.x < bounds.bottomLeft.x) {
			DrawingUtility.pointOnCircle(dist, rotation + 270, bounds.topLeft, bounds.bottomLeft);
		}

		if (keepOthers) {
			updateBottomRight(bounds.bottomRight.x, bounds.bottomRight.y, bounds, false);
		}
	}

	/**
	 * Subclasses can replace this; the base strokes the outline from toPath with the stroke paint.
	 */
	protected void drawShape(Canvas canvas, AnnotationBounds bounds) {
		drawShapePath(canvas, bounds);
	}

	@Override
	public boolean hitTest(PointF point, AnnotationBounds bounds) {
		if (!isRotated()) {
			// shrink the inner area of shape
			RectF inner = new RectF(bounds);
			inner.inset(50f, 50f);

			// grow the outer area of shape
			RectF outer = new RectF(bounds);
			outer.inset(-50f, -50f);

			// inside the outer area but not inside the inner one
			return outer.contains(point.x, point.y) && !inner.contains(point.x, point.y);
		} else {
			// A hit is any point from getPoints of the last-built path lying within 50 units of
			// the touch on both axes; the path is not rebuilt from bounds here.
			RectF hitArea = new RectF(point.x - 50, point.y - 50, point.x + 50, point.y + 50);
			List<PointF> points = DrawingUtility.getPoints(path);
			for (int i = 0; i < points.size(); i++) {
				if (hitArea.contains(points.get(i).x, points.get(i).y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * After a corner drag the axis-aligned bounds are reset to the box around the corners as they
	 * are now.
	 */
	private void updateBounds(AnnotationBounds bounds) {
		RectF pathBounds = new RectF();
		// The path is rebuilt first so its bounds reflect the corners just moved.
		updatePath(bounds);
		path.computeBounds(pathBounds, true);

		bounds.set(pathBounds);
	}

	protected void updatePath(AnnotationBounds bounds) {
		path.reset();
		// Plain rectangles use the box and ignore the corner points.
		if (!isRotated()) {
			path.addRect(bounds, Path.Direction.CW);
		} else {
			path.moveTo(bounds.topLeft.x, bounds.topLeft.y);
			path.lineTo(bounds.topRight.x, bounds.topRight.y);
			path.lineTo(bounds.bottomRight.x, bounds.bottomRight.y);
			path.lineTo(bounds.bottomLeft.x, bounds.bottomLeft.y);
			path.close();
		}
	}

	@Override
	public void resize(AnnotationBounds src, AnnotationBounds dst, boolean lockAspectRatio) {
		// A plain rectangle or a locked aspect ratio copies src into dst; a rotated shape resized
		// freely leaves dst as it is.
		if (!isRotated() || lockAspectRatio) {
			dst.copyFrom(src);
		}
	}

	@Override
	public void drawHandles(Canvas canvas, AnnotationBounds bounds, Handle[] handles) {
		// Handles 0 to 3 go clockwise from top left, so the array needs at least four entries;
		// every handle in it then gets the stroke colour and is drawn.
		if (!isRotated()) {
			handles[0].setPosition(bounds.left, bounds.top);
			handles[1].setPosition(bounds.right, bounds.top);
			handles[2].setPosition(bounds.right, bounds.bottom);
			handles[3].setPosition(bounds.left, bounds.bottom);
		} else {
			handles[0].setPosition(bounds.topLeft.x, bounds.topLeft.y);
			handles[1].setPosition(bounds.topRight.x, bounds.topRight.y);
			handles[2].setPosition(bounds.bottomRight.x, bounds.bottomRight.y);
			handles[3].setPosition(bounds.bottomLeft.x, bounds.bottomLeft.y);
		}

		int color = strokePaint.getColor();
		for (int i = 0; i < handles.length; i++) {
			handles[i].setColor(color);
			handles[i].draw(canvas);
		}
	}

	/**
	 * dst is the starting position and src receives it shifted by (x, y); corners and box move
	 * together so a rotated outline keeps its shape, and src.rotated is left as it is.
	 */
	@Override
	public void translate(AnnotationBounds src, AnnotationBounds dst, int x, int y) {
		// move our points
		src.topLeft.set(dst.topLeft.x + x, dst.topLeft.y + y);
		src.topRight.set(dst.topRight.x + x, dst.topRight.y + y);
		src.bottomRight.set(dst.bottomRight.x + x, dst.bottomRight.y + y);
		src.bottomLeft.set(dst.bottomLeft.x + x, dst.bottomLeft.y + y);

		// move our bounds
		src.left = dst.left + x;
		src.top = dst.top + y;
		src.right = dst.right + x;
		src.bottom = dst.bottom + y;
	}

	public void moveTopLeft(float x, float y, AnnotationBounds bounds) {
		// Same rule as the other move methods; its second pass runs from the bottom right corner.
		if (isRotated()) {
			updateTopLeft(x, y, bounds, true);
			updateBounds(bounds);
		}
	}

	@Override
	public Path toPath(AnnotationBounds bounds) {
		// Only the first call for a given bounds rotates its box corners; the shared path is
		// rebuilt from bounds on every call.
		if (isRotated() && !bounds.rotated) {
			bounds.rotated = true;

			float centerX = bounds.centerX();
			float centerY = bounds.centerY();
			PointF topLeft = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(bounds.left, bounds.top));
			PointF topRight = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(bounds.right, bounds.top));
			PointF bottomRight = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(bounds.right, bounds.bottom));
			PointF bottomLeft = DrawingUtility.rotatePoint(centerX, centerY, rotation, new PointF(bounds.left, bounds.bottom));

			bounds.topLeft.set(topLeft);
			bounds.topRight.set(topRight);
			bounds.bottomRight.set(bottomRight);
			bounds.bottomLeft.set(bottomLeft);
		}
		updatePath(bounds);
		return path;
	}

	/**
	 * No edges by default; FreehandShape draws a four-sided frame here.
	 */
	@Override
	public void drawEdges(Canvas canvas, PointF p1, PointF p2, PointF p3, PointF p4) {
		// override me
	}

}
