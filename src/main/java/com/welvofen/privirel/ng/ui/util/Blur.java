/*
 * Produces a blurred copy of a bitmap at factor.width by factor.height. The work runs on a bitmap
 * reduced by the sampling factor, through its pixel array and a second buffer that alternate as
 * source and target of each pass.
 */
package com.welvofen.privirel.ng.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Blurs bitmaps: the source is drawn down-sampled and tinted, blurred with repeated box blurs
 * (close to a Gaussian blur) and scaled back to the requested size.
 */
public final class Blur {

    /**
     * sampling divides both the output size and the radius, so it must be at least 1.
     */
    public static class BlurFactor {
        public int width;
        public int height;
        public int radius = 25;
        public int sampling = 1;
        /** Drawn over the image with SRC_ATOP; transparent leaves the colours as they are. */
        public int color = Color.TRANSPARENT;
    }

    private Blur() {
    }

    public static Bitmap of(Context context, Bitmap source, BlurFactor factor) {
        // Integer division with a floor of one pixel: 1080 / 4 gives 270.
        int width = Math.max(1, factor.width / factor.sampling);
        int height = Math.max(1, factor.height / factor.sampling);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Scales the canvas so the whole source covers the reduced bitmap.
        canvas.scale(width / (float) source.getWidth(), height / (float) source.getHeight());
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(factor.color, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(source, 0, 0, paint);

        // The radius shrinks with the image: 25 / 4 gives 6, so each box spans 13 pixels.
        int radius = Math.max(1, factor.radius / factor.sampling);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each round blurs rows from pixels into buffer, then columns back into pixels, so pixels
        // holds the result after the loop.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // With sampling 1 the sizes match, and the blurred bitmap is returned without a scaled
        // copy.
        if (width == factor.width && height == factor.height) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, factor.width, factor.height, true);
        bitmap.recycle();
        return scaled;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, with edge pixels repeated past the
     * borders.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        int window = radius * 2 + 1;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * width : line;
            // Seeds the running sums with the window around the first pixel, repeating the edge
            // pixel for indices below 0.
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                // Each channel's sum divided by the window size gives its average. The window then
                // slides by one, dropping the pixel at i - radius and adding the one at i + radius
                // + 1.
                out[start + i * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);

                int leaving = in[start + clamp(i - radius, length) * step];
                int entering = in[start + clamp(i + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return Math.min(Math.max(index, 0), length - 1);
    }
}
