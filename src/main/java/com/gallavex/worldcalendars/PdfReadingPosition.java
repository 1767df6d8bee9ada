/*
 * Holds a reading position as a page and a fraction, and supplies the clamping and sizing
 * arithmetic shared by the PDF reader and the render protocol. The constructor forces the fraction
 * into 0..0.999, and clamp bounds the page to a document. The static helpers turn zoom, aspect
 * ratios and pixel budgets into bounded pixel sizes.
 */
package com.gallavex.worldcalendars;

final class PdfReadingPosition {
    final int page;
    final float fraction;

    PdfReadingPosition(int page, float fraction) {
        this.page = page;
        // NaN or infinity becomes 0, and the 0.999 cap keeps the fraction below 1.
        this.fraction = Float.isFinite(fraction)
                ? Math.max(0.0F, Math.min(0.999F, fraction)) : 0.0F;
    }

    static float zoom(float value) {
        return Float.isFinite(value) ? Math.max(1.0F, Math.min(2.5F, value)) : 1.0F;
    }

    static int displayWidth(int availableWidth, float zoom) {
        int base = Math.max(1, availableWidth);
        int width = Math.round(base * zoom(zoom));
        return Math.max(1, Math.min(10_000, width));
    }

    static int displayHeight(int displayWidth, float aspectRatio) {
        float ratio = Float.isFinite(aspectRatio) && aspectRatio > 0
                ? aspectRatio : 1.414214F;
        return Math.max(1, Math.min(16_000, Math.round(displayWidth * ratio)));
    }

    static int[] raster(int pageWidth, int pageHeight, int maxWidth,
                        int maxPixels) {
        int targetWidth = Math.max(1, pageWidth);
        int targetHeight = Math.max(1, pageHeight);
        // The scale is the smallest of four: fit to maxWidth, the 2400 width cap, the 4096 height
        // cap, and the square root of the pixel budget over the page area. For example, a 600×800
        // page with maxWidth 1200 and 1,000,000 pixels gives 2, 4, 5.12 and about 1.443, so the
        // raster is 866×1154.
        double scale = Math.min(Math.max(1, maxWidth) / (double) targetWidth,
                Math.min(2400D / targetWidth,
                        Math.min(4096D / targetHeight,
                                Math.sqrt((double) Math.max(1, maxPixels)
                                        / targetWidth / targetHeight))));
        int width = Math.max(1, (int) Math.floor(targetWidth * scale));
        int height = Math.max(1, (int) Math.floor(targetHeight * scale));
        long pixels = (long) width * height;
        int limit = Math.max(1, maxPixels);
        // The max(1) floors can still overshoot the budget on thin pages. For example, 1×10000
        // with 100 pixels scales to 1×1000, so the longer side is cut to 100.
        if (pixels > limit) {
            if (width >= height) {
                width = Math.max(1, limit / height);
            } else {
                height = Math.max(1, limit / width);
            }
        }
        return new int[]{width, height};
    }

    static int offset(int pageCount, float fraction) {
        int count = Math.max(1, pageCount);
        // For example, 10 pages with fraction 0.5 give page 5; a pageCount of 0 still yields 0.
        return Math.min(Math.max(0, pageCount - 1),
                Math.round(count * new PdfReadingPosition(0, fraction).fraction));
    }

    static float ratio(int width, int height) {
        // The ratio is height over width, and non-positive sizes fall back to about the square
        // root of two.
        return width > 0 && height > 0 ? (float) height / width : 1.414214F;
    }

    PdfReadingPosition clamp(int pageCount) {
        int bounded = Math.max(0, pageCount - 1);
        // Returns a new instance, and the constructor clamps the fraction again.
        return new PdfReadingPosition(Math.max(0, Math.min(bounded, page)),
                fraction);
    }
}
