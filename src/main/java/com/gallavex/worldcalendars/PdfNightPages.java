/*
 * Recolours a bitmap in place for night reading by passing every pixel through
 * PdfNightPalette.transform. The work runs in horizontal bands of at most 48 rows, so the scratch
 * array holds width × 48 ints rather than the whole image.
 */
package com.gallavex.worldcalendars;

import android.graphics.Bitmap;

final class PdfNightPages {
    private static final int ROWS = 48;

    private PdfNightPages() {
    }

    static void apply(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        int rows = Math.min(ROWS, height);
        int[] pixels = new int[width * rows];
        for (int top = 0; top < height; top += rows) {
            // The last band can be shorter; for example, height 100 gives bands of 48, 48 and 4.
            // setPixels requires a mutable bitmap.
            int tile = Math.min(rows, height - top);
            bitmap.getPixels(pixels, 0, width, 0, top, width, tile);
            int count = tile * width;
            for (int index = 0; index < count; index++) {
                pixels[index] = PdfNightPalette.transform(pixels[index]);
            }
            bitmap.setPixels(pixels, 0, width, 0, top, width, tile);
        }
    }
}
