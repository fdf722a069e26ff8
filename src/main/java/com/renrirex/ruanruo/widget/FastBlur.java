/*
 * Blurs a bitmap by averaging each pixel with its neighbours within radius, one channel at a time,
 * alpha included. doBlur copies the pixels out, runs blurRows twice and writes them back. The
 * first pass blurs rows into a transposed array, so the second pass, with width and height
 * swapped, blurs the original columns and transposes them back into place.
 */
package com.renrirex.ruanruo.widget;

import android.graphics.Bitmap;

/**
 * Box blur: a running-sum pass over the rows, then the same pass over the columns.
 */
public class FastBlur {

    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        // With reuse allowed and a mutable input, the input itself is blurred in place; otherwise
        // a mutable ARGB_8888 copy is made, even when radius is below 1.
        Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable()
                ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] transposed = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        blurRows(pixels, transposed, w, h, radius);
        // The dimensions swap here because transposed holds h rows of w pixels.
        blurRows(transposed, pixels, h, w, radius);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** Blurs each row of src (w x h) and writes it as a column of dst (h x w). */
    private static void blurRows(int[] src, int[] dst, int w, int h, int r) {
        // Each output is the truncated mean of div samples, and pixels past the border repeat the
        // edge pixel. With r = 2, div is 5 and the first window of a row is p0, p0, p0, p1, p2.
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[row + Math.max(0, Math.min(i, w - 1))];
                a += p >>> 24;
                red += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((a / div) << 24) | ((red / div) << 16) | ((g / div) << 8) | (b / div);
                // Slides the window one step by adding the pixel at x + r + 1 and dropping the one
                // at x - r, both clamped to the row, so a row costs O(w) whatever the radius.
                int in = src[row + Math.min(x + r + 1, w - 1)];
                int out = src[row + Math.max(x - r, 0)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }
}
