package com.meldelix.toybox.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers for player pictures.
 */
public final class BitmapUtils {

    /** Corner radius as a fraction of the shorter side. */
    private static final float SMALL_CORNER_FRACTION = 0.1f;
    /**
     * The radius is the shorter side times this fraction: a 200x100 picture gets 10 with small
     * corners and 20 with large ones.
     */
    private static final float LARGE_CORNER_FRACTION = 0.2f;

    private BitmapUtils() {
    }

    /**
     * A new bitmap of the same size with its corners rounded and made transparent; largeCorners
     * picks the rounder of the two radii. The input is left as it is.
     */
    public static Bitmap roundImageCorners(Bitmap bitmap, boolean largeCorners) {
        // A null bitmap gives null rather than an exception.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        Rect rect = new Rect(0, 0, width, height);
        float radius = Math.min(width, height) * (largeCorners ? LARGE_CORNER_FRACTION : SMALL_CORNER_FRACTION);

        // Clears the canvas to fully transparent, so whatever lies outside the rounded rectangle
        // stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded rectangle is drawn first as a mask. Only its alpha matters, so the black
        // colour never shows.
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // SRC_IN keeps the source pixels only where the mask is opaque, so this must come after
        // the mask is drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }
}
