/*
 * Robolectric tests that draw three annotation shapes (a rectangle, a freehand stroke and a
 * magnifier) onto one 500x500 bitmap and then check pixels, hit tests and geometry. Each test
 * builds a shape and an AnnotationBounds and calls drawRotated with the same bounds as both
 * arguments. Some tests then call drawHandles with the four shared handles. Pixels are read back
 * through colorAt. The rotated-rectangle test also depends on drawRotated writing the turned
 * corners into the bounds, because moveBottomRight and toPath read them afterwards.
 */
package com.instabug.chat.annotation.shape

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.instabug.chat.annotation.AnnotationBounds
import com.instabug.chat.annotation.Handle
import com.instabug.library.settings.SettingsManager
import com.instabug.startSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Canvas drawing really rasterise into the bitmap, so getPixel returns
 * the drawn colours.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnnotationShapesTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from a fresh bitmap. In that
     * bitmap an untouched pixel reads 0, which is fully transparent, and the asserts of 0 rely on
     * this.
     */
    private val bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(bitmap)
    /**
     * These handles are passed to drawHandles. The rectangle test expects one handle at each
     * corner.
     */
    private val handles = Array(4) { Handle() }

    @Before
    fun start() {
        // The SDK is started before each test, and the magnifier test later reads its handle
        // colour from SettingsManager.
        startSdk()
    }

    /**
     * getPixel returns a packed ARGB int, so it compares directly with the Color constants.
     */
    private fun colorAt(x: Int, y: Int) = bitmap.getPixel(x, y)

    @Test
    fun `a rectangle draws its outline, is hit on it and shows a handle on each corner`() {
        // The last argument is the rotation in degrees, as the next test's 45 shows.
        val shape = RotatableRectShape(Color.RED, 6f, 0)
        val bounds = AnnotationBounds(100f, 100f, 400f, 400f)
        shape.drawRotated(canvas, bounds, bounds)
        shape.drawHandles(canvas, bounds, handles)

        // The point (100, 250) lies on the left edge, so it has the outline colour. The centre
        // (250, 250) stays unfilled.
        assertEquals(Color.RED, colorAt(100, 250))
        assertEquals(0, colorAt(250, 250))
        // The point (410, 410) is 10 px past the bottom right corner, so its red is expected to
        // come from the corner handle.
        assertEquals(Color.RED, colorAt(410, 410))
        // The point (130, 250) is 30 px inside the left edge and still counts as a hit, so the hit
        // area reaches that far in from the outline. The centre and a far point outside the shape
        // are misses.
        assertTrue(shape.hitTest(PointF(130f, 250f), bounds))
        assertFalse(shape.hitTest(PointF(250f, 250f), bounds))
        assertFalse(shape.hitTest(PointF(10f, 10f), bounds))

        val moved = AnnotationBounds()
        // translate writes the second bounds, moved by 20 and -30, into the first: 100+20=120,
        // 100-30=70, 400+20=420 and 400-30=370.
        shape.translate(moved, bounds, 20, -30)
        assertEquals(AnnotationBounds(120f, 70f, 420f, 370f), moved)
    }

    @Test
    fun `a rotated rectangle keeps its turned corners and drags one with its neighbours and its bounds`() {
        // The 200-wide square is turned by 45 degrees about its centre (250, 250).
        val shape = RotatableRectShape(Color.BLUE, 6f, 45)
        val bounds = AnnotationBounds(150f, 150f, 350f, 350f)
        // drawRotated stores the turned corner points in bounds, and the checks below read them
        // from there.
        shape.drawRotated(canvas, bounds, bounds)

        // Turned by 45 degrees about the centre, the top left corner lies straight above it.
        assertEquals(250f, bounds.topLeft.x, 0.01f)
        // The centre is 100 px from each side, so the corner is 100·√2 ≈ 141.42 px from it and
        // lands at y ≈ 108.58.
        assertEquals(250f - 100f * Math.sqrt(2.0).toFloat(), bounds.topLeft.y, 0.01f)
        // The point (250, 110) is about 1.4 px below that corner, on the drawn outline and inside
        // the hit area.
        assertEquals(Color.BLUE, colorAt(250, 110))
        assertTrue(shape.hitTest(PointF(250f, 110f), bounds))
        assertFalse(shape.hitTest(PointF(250f, 250f), bounds))

        // This drags the bottom right corner to (260, 420). The test expects the neighbouring
        // corners and the bounds to follow.
        shape.moveBottomRight(260f, 420f, bounds)
        // The bounds are the box around the corners as they are now.
        val corners = listOf(bounds.topLeft, bounds.topRight, bounds.bottomRight, bounds.bottomLeft)
        assertEquals(RectF(corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y }), RectF(bounds))
        shape.toPath(bounds)
        // The corners stay a rectangle: the sides meeting at each corner are at right angles.
        val a = PointF(bounds.topRight.x - bounds.topLeft.x, bounds.topRight.y - bounds.topLeft.y)
        val b = PointF(bounds.bottomLeft.x - bounds.topLeft.x, bounds.bottomLeft.y - bounds.topLeft.y)
        // The dot product of the two sides leaving the top left corner is 0 for a right angle. The
        // tolerance of 1 absorbs float error in the recomputed corners.
        assertEquals(0f, a.x * b.x + a.y * b.y, 1f)
        // The dragged corner ends exactly where it was moved to.
        assertEquals(PointF(260f, 420f), bounds.bottomRight)
    }

    @Test
    fun `a freehand stroke is stretched into its bounds and hit near its points`() {
        // The path is a diagonal drawn in its own 0..100 space.
        val path = Path().apply { moveTo(0f, 0f); lineTo(100f, 100f) }
        val paint = Paint().apply { color = Color.GREEN; style = Paint.Style.STROKE; strokeWidth = 8f }
        // The listed points lie on that same diagonal, and hits are expected near them once the
        // stroke is mapped.
        val shape = FreehandShape(path, 8f, paint, listOf(PointF(0f, 0f), PointF(50f, 50f), PointF(100f, 100f)))
        val bounds = AnnotationBounds(200f, 200f, 400f, 400f)
        // The 100x100 path is stretched into the 200x200 bounds, so its midpoint (50, 50) lands at
        // (300, 300).
        shape.drawRotated(canvas, bounds, bounds)

        assertEquals(Color.GREEN, colorAt(300, 300))
        assertEquals(0, colorAt(100, 100))
        // The point (310, 290) is |310-290|/√2 ≈ 14 px off the mapped diagonal and still counts as
        // a hit. The point (100, 100) lies outside the bounds.
        assertTrue(shape.hitTest(PointF(310f, 290f), bounds))
        assertFalse(shape.hitTest(PointF(100f, 100f), bounds))

        // A resize keeps the stroke's proportions: the larger ratio scales both sides.
        val resized = AnnotationBounds(250f, 250f, 350f, 350f)
        // The ratios are 200/100 = 2 for the width and 100/100 = 1 for the height. The larger
        // ratio, 2, doubles the 100x100 box about its centre (300, 300), which gives 200..400 on
        // both axes.
        shape.resize(AnnotationBounds(0f, 0f, 200f, 100f), resized, false)
        assertEquals(AnnotationBounds(200f, 200f, 400f, 400f), resized)
    }

    @Test
    fun `a magnifier shows a round zoomed bitmap, is hit inside it and has a handle on its rim`() {
        val image = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        // The image is white with a black 50x50 square over its middle.
        Canvas(image).apply { drawColor(Color.WHITE); drawRect(25f, 25f, 75f, 75f, Paint().apply { color = Color.BLACK }) }
        val shape = MagnifierShape(image)
        // The bounds are 100 px wide and centred on (60, 60), so the circle's radius is 50.
        val bounds = AnnotationBounds(10f, 10f, 110f, 110f)
        shape.drawRotated(canvas, bounds, bounds)
        shape.drawHandles(canvas, bounds, handles)

        // Zoomed twice, the black middle fills the circle; its corners stay empty.
        assertEquals(Color.BLACK, colorAt(60, 60))
        // The point (30, 60) is 30 px from the centre and is still black.
        assertEquals(Color.BLACK, colorAt(30, 60))
        // The point (12, 12) is inside the bounds but about 68 px from the centre, beyond the
        // radius of 50. It is therefore neither drawn nor a hit.
        assertEquals(0, colorAt(12, 12))
        assertTrue(shape.hitTest(PointF(60f, 60f), bounds))
        assertFalse(shape.hitTest(PointF(12f, 12f), bounds))
        // This is the rim point at 45 degrees: 60 + 50·cos(π/4) ≈ 95.36, truncated to 95.
        val rim = (60 + 50 * Math.cos(Math.PI / 4)).toInt()
        // The rim handle is expected in SettingsManager's primary colour.
        assertEquals(SettingsManager.getInstance()!!.primaryColor, colorAt(rim, rim))
    }
}
