/*
 * Precomputes the text of a 2027 calendar sheet, English month names and a Monday-first 6×7 day
 * grid per month, and supplies layout values for drawing it. The sheet has a fixed 360×420 design
 * size that fit() scales into a view, and alpha() picks ink opacity. Accessors index arrays
 * directly, so callers must pass months 0–11, slots 0–41 and columns 0–6.
 */
package com.gallavex.worldcalendars;

import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Locale;

final class AnnualCalendar2027 {
    static final int YEAR = 2027;
    static final int MONTHS = 12;
    static final int COLUMNS = 3;
    static final int ROWS = 4;
    /**
     * Six weeks of seven days covers any month however it starts.
     */
    static final int SLOTS = 42;
    static final float WIDTH = 360f;
    static final float HEIGHT = 420f;

    private static final String[] MONTH_NAMES = new String[MONTHS];
    private static final String[][] DAYS = new String[MONTHS][SLOTS];
    private static final String[] WEEK = { "M", "T", "W", "T", "F", "S", "S" };

    static {
        for (int index = 0; index < MONTHS; index++) {
            YearMonth month = YearMonth.of(YEAR, index + 1);
            MONTH_NAMES[index] = month.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            // DayOfWeek numbers Monday as 1, so this counts blank slots before the 1st; January
            // 2027 starts on a Friday (5), giving 4 blanks and "1" in slot 4.
            int leading = month.atDay(1).getDayOfWeek().getValue() - 1;
            for (int slot = 0; slot < SLOTS; slot++) {
                int day = slot - leading + 1;
                // Slots outside the month hold "", which drawers skip.
                DAYS[index][slot] = day >= 1 && day <= month.lengthOfMonth()
                        ? Integer.toString(day) : "";
            }
        }
    }

    private AnnualCalendar2027() {
    }

    static String monthName(int index) {
        return MONTH_NAMES[index];
    }

    static String day(int monthIndex, int slot) {
        return DAYS[monthIndex][slot];
    }

    static String weekday(int column) {
        return WEEK[column];
    }

    /**
     * Ink opacity for the sheet: fainter while documents are shown, and
     * fainter still in the candle layout.
     */
    static int alpha(boolean hasDocuments) {
        return hasDocuments ? 20 : 36;
    }

    static int alpha(boolean hasDocuments, boolean candleLayout) {
        // The candle layout uses 18 and 31 instead of 20 and 36.
        if (candleLayout) return hasDocuments ? 18 : 31;
        return alpha(hasDocuments);
    }

    static final class Fit {
        final float left;
        final float top;
        final float scale;

        Fit(float left, float top, float scale) {
            this.left = left;
            this.top = top;
            this.scale = scale;
        }
    }

    /**
     * Fit the fixed sheet into the viewport inside the given margin, centred in
     * the space below {@code reservedTop}.
     */
    static Fit fit(float width, float height, float reservedTop, float margin) {
        // A negative margin counts as zero, and the reserved top is clamped to the view height.
        float safeMargin = Math.max(0f, margin);
        float top = Math.max(0f, Math.min(height, reservedTop));
        float availableWidth = Math.max(0f, width - safeMargin * 2f);
        float availableHeight = Math.max(0f, height - top - safeMargin * 2f);
        // The tighter axis sets the scale; e.g. a 720×1000 view with no margin or reserve gives
        // min(2.0, 2.38) = 2.0.
        float scale = Math.min(availableWidth / WIDTH, availableHeight / HEIGHT);
        // A zero-size or negative area yields a zero-scale Fit, which tells drawers to paint
        // nothing.
        if (scale <= 0f || !Float.isFinite(scale)) return new Fit(0f, 0f, 0f);
        float left = (width - WIDTH * scale) / 2f;
        // Centred vertically in the space below top; e.g. height 1000, top 100, scale 2 puts the
        // centre at 550 and the sheet top at 130.
        float centre = top + (height - top) / 2f;
        return new Fit(left, centre - HEIGHT * scale / 2f, scale);
    }
}
