package com.instabug.chat.annotation.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

/** Bitmap helpers of the magnifier; each returns a new bitmap of the same size as its input. */
public final class BitmapScaler {
    private BitmapScaler() {
    }

    /** Zooms into the centre of the bitmap by the given percentage, e.g. 200 shows the middle half twice as large. */
    public static Bitmap magnify(Bitmap bitmap, int percent) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A 1000x600 bitmap at 200 crops 500x300 from left 250, top 150. The max keeps at least
        // one pixel at very large percentages.
        int cropWidth = Math.max(1, width * 100 / percent);
        int cropHeight = Math.max(1, height * 100 / percent);
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        // The crop is scaled back up to full size, and filtering smooths the enlarged pixels.
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(bitmap, new Rect(left, top, left + cropWidth, top + cropHeight),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Keeps the circle in the middle of the bitmap; outside it the result is transparent. */
    public static Bitmap toCircle(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The radius is half the shorter side: a 200x100 bitmap gives a circle of radius 50
        // centred at 100, 50.
        new Canvas(out).drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        return out;
    }
}
