/*
 * Holds chapter index entries for a bundled document, plus sizing rules for the reader's index
 * panel and thumbnails. entries delegates to EditorialBookIndex, and active finds the chapter that
 * covers a page. The sizing methods clamp widths and heights from the available pixels, the
 * orientation and the display scale.
 */
package com.gallavex.worldcalendars;

final class PdfIndex {
    static final class Entry {
        final int page;
        final String title;

        Entry(int page, String title) {
            this.page = page;
            this.title = title;
        }
    }

    private PdfIndex() {
    }

    static Entry[] entries(String document) {
        return EditorialBookIndex.entries(document);
    }

    static int active(Entry[] entries, int pageIndex) {
        // Assumes entries are sorted by ascending page: the loop stops at the first entry past
        // pageIndex and returns the last one at or before it, or -1 when the page comes before
        // every entry.
        int active = -1;
        for (int index = 0; index < entries.length && entries[index].page <= pageIndex;
             index++) {
            active = index;
        }
        return active;
    }

    static int panelWidth(int available) {
        return panelWidth(available, false, 1.0F);
    }

    static int panelWidth(int available, boolean landscape, float scale) {
        int safeAvailable = Math.max(1, available);
        // A non-finite scale falls back to 1; other values are clamped to 1..2, and above 1.2 the
        // portrait share grows from 34% to 44%.
        float safeScale = Float.isFinite(scale) ? Math.max(1.0F, Math.min(2.0F, scale)) : 1.0F;
        int screenShare = safeAvailable * (safeScale > 1.2F ? 44 : 34) / 100;
        if (landscape) {
            // In landscape, for example, available 1000 at scale 1 counts as split, so base is
            // 240, reading is 560 and the result is 240.
            int base = Math.round((split(safeAvailable) ? 240 : 180) * safeScale);
            int reading = safeAvailable * 56 / 100;
            return Math.max(1, Math.min(base, reading));
        }
        // In portrait, for example, available 400 at scale 1 gives base 132 and a share of 136, so
        // the result is 132.
        int base = Math.round((split(safeAvailable) ? 148 : 132) * safeScale);
        return Math.max(1, Math.min(base, screenShare));
    }

    static boolean compactHeader(int contentHeight, float scale) {
        // A scale below 1 counts as 1, so the threshold is never under 360.
        float threshold = Math.max(1.0F, scale) * 360.0F;
        return contentHeight >= threshold;
    }

    static int thumbnailHeight(int width, float aspectRatio, int minimum, int maximum) {
        // A missing, zero, negative or non-finite ratio falls back to about the square root of
        // two.
        float finiteRatio = Float.isFinite(aspectRatio) && aspectRatio > 0.0F
                ? aspectRatio : 1.414214F;
        return Math.max(minimum, Math.min(maximum,
                Math.round(Math.max(1, width) * finiteRatio)));
    }

    static boolean split(int width) {
        return width >= 600;
    }
}
