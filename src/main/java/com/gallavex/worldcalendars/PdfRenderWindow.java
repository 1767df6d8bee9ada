/*
 * Chooses which PDF page to render next for a visible page range, clipping the range to the
 * document and returning the first page a caller-supplied predicate reports as missing. next
 * covers the visible pages, then offers the page just after and the page just before the range,
 * each at most once per window; progressive layers previews and full renders on top of it.
 */
package com.gallavex.worldcalendars;

import java.util.function.IntPredicate;

final class PdfRenderWindow {
    static final class Request {
        final int page;
        final boolean preview;

        Request(int page, boolean preview) {
            this.page = page;
            this.preview = preview;
        }
    }

    /**
     * Last window seen by next; a change to either bound restarts the neighbour stages.
     */
    private int windowLow = -1;
    private int windowHigh = -1;
    // 0 = forward, 1 = backward, 2 = exhausted for this window.
    private int stage;

    void reset() {
        windowLow = -1;
        windowHigh = -1;
        stage = 0;
    }

    int next(int low, int high, int pageCount, IntPredicate present) {
        if (pageCount <= 0 || low >= pageCount || high < 0) return -1;
        low = Math.max(0, low);
        high = Math.min(pageCount - 1, high);
        if (low > high) return -1;
        if (low != windowLow || high != windowHigh) {
            windowLow = low;
            windowHigh = high;
            stage = 0;
        }
        for (int page = low; page <= high; page++)
            if (!present.test(page)) return page;
        // The stage advances even when a neighbour is returned, so with low 3, high 5, pageCount
        // 10 and all visible pages present, successive calls give 6, then 2, then -1 until the
        // window moves or reset is called.
        while (stage < 2) {
            int page = stage == 0 ? high + 1 : low - 1;
            stage++;
            // An out-of-range neighbour, such as low - 1 at page 0, is skipped but still uses up
            // its stage.
            if (page < 0 || page >= pageCount) continue;
            if (!present.test(page)) return page;
        }
        return -1;
    }

    /**
     * Visible pages get previews first, then full renders when allowed;
     * after that, a neighbouring page gets a preview.
     */
    Request progressive(int low, int high, int pageCount, boolean allowFull,
                        IntPredicate hasPreview, IntPredicate hasFull) {
        if (pageCount <= 0 || low >= pageCount || high < 0) return null;
        low = Math.max(0, low); high = Math.min(pageCount - 1, high);
        if (low > high) return null;
        for (int p = low; p <= high; p++)
            if (!hasPreview.test(p)) return new Request(p, true);
        if (!allowFull) return null;
        for (int p = low; p <= high; p++)
            if (!hasFull.test(p)) return new Request(p, false);
        // Neighbour previews share next's window state, so each neighbour is requested once per
        // window.
        int page = next(low, high, pageCount, hasPreview);
        return page < 0 ? null : new Request(page, true);
    }
}
