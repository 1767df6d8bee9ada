/*
 * Holds the toolbar's size rules in dp. A compact row is used only at small font scales without
 * touch exploration, and rows grow with the font scale otherwise. Control widths are the larger of
 * a scaled floor and the widest label plus padding.
 */
package com.gallavex.worldcalendars;

final class ToolbarMetrics {
    static final int COMPACT_ROW_DP = 36;
    static final int ACCESSIBLE_ROW_DP = 48;
    static final int CARD_PADDING_DP = 3;
    static final int CARD_MARGIN_DP = 2;
    static final int ROW_GAP_DP = 2;

    private ToolbarMetrics() {
    }

    /**
     * Two compact rows plus the gap, padding and margin: 36 + 2 + 36 + 6 + 4 = 84dp.
     */
    static int normalHeightDp() {
        return COMPACT_ROW_DP + ROW_GAP_DP + COMPACT_ROW_DP + CARD_PADDING_DP * 2 + CARD_MARGIN_DP * 2;
    }

    static int rowHeightDp(float fontScale, boolean touchExploration) {
        // A non-finite or non-positive scale is treated as 1.
        if (!Float.isFinite(fontScale) || fontScale <= 0f) fontScale = 1f;
        if (!touchExploration && fontScale < 1.2f) return COMPACT_ROW_DP;
        // For example, a scale of 1.5 gives ceil(46) = 46, which is raised to 48; a scale of 2.0
        // gives 56.
        return Math.max(ACCESSIBLE_ROW_DP, (int) Math.ceil(fontScale * 20f + 16f));
    }

    static int controlWidthPx(float fontScale,
                              float largestLabelWidthPx,
                              boolean spanish,
                              boolean touchExploration) {
        float safeScale = Float.isFinite(fontScale) && fontScale > 0f ? fontScale : 1f;
        float safeLabel = Float.isFinite(largestLabelWidthPx)
                ? Math.max(0f, largestLabelWidthPx) : 0f;
        // The floor used when the label is empty: wider under touch exploration, and wider for
        // Spanish.
        int emptyText = touchExploration ? ACCESSIBLE_ROW_DP : spanish ? 43 : COMPACT_ROW_DP;
        int privacyFloor = Math.round(emptyText * safeScale);
        int padding = Math.round((spanish ? 12 : 10) * safeScale);
        // Adds 12% slack to the measured label. For example, a 100px label at scale 1
        // (non-Spanish) gives 112 + 10 = 122, which beats the floor of 36.
        int localizedFloor = (int) Math.ceil(safeLabel * 1.12f) + padding;
        return Math.max(privacyFloor, localizedFloor);
    }
}
