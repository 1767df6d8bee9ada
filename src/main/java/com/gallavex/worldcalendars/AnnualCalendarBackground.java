/*
 * A non-interactive View that paints the 2027 sheet from AnnualCalendar2027 as a faint backdrop.
 * Callers set the appearance (night colours and whether documents are shown) and a reserved top
 * height, and the Fit is recomputed and the view redrawn only when a value changes. onDraw maps
 * the 360×420 design coordinates onto the view through the Fit's translate and scale, so every
 * drawing call uses design units. One Paint is reused, with style, colour and alpha set again
 * before each shape.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

final class AnnualCalendarBackground extends View {
    private static final Typeface SERIF = Typeface.create("serif", Typeface.NORMAL);
    private static final Typeface SERIF_BOLD = Typeface.create("serif", Typeface.BOLD);

    private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float margin;
    private boolean candle;
    private boolean hasDocuments;
    private int reservedTop;
    /**
     * Starts at zero scale so nothing is drawn until a real size is known.
     */
    private AnnualCalendar2027.Fit fit = AnnualCalendar2027.fit(0f, 0f, 0f, 0f);

    AnnualCalendarBackground(Context context) {
        super(context);
        // An 8dp margin converted to pixels.
        margin = context.getResources().getDisplayMetrics().density * 8f;
        // Purely decorative: hidden from accessibility and never clickable or focusable.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClickable(false);
        setFocusable(false);
    }

    void setAppearance(boolean darkDay, boolean documentsVisible) {
        if (candle == darkDay && hasDocuments == documentsVisible) return;
        candle = darkDay;
        hasDocuments = documentsVisible;
        updateFit();
        invalidate();
    }

    void setReservedTop(int pixels) {
        pixels = Math.max(0, pixels);
        if (reservedTop == pixels) return;
        reservedTop = pixels;
        updateFit();
        invalidate();
    }

    private void updateFit() {
        // While documents are visible the reserved top is ignored and the sheet centres in the
        // whole view.
        fit = AnnualCalendar2027.fit(getWidth(), getHeight(),
                hasDocuments ? 0f : reservedTop, margin);
    }

    @Override protected void onSizeChanged(int width, int height,
            int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The Fit depends on the view size, so every resize recomputes it.
        updateFit();
    }

    private void color(int paper, int night) {
        ink.setColor(candle ? night : paper);
        // Alpha is set after the colour because setColor also replaces the alpha with the colour's
        // own.
        ink.setAlpha(AnnualCalendar2027.alpha(hasDocuments, candle));
    }

    private void text(Canvas canvas, String value, float x, float y,
            float size, boolean bold, int paper, int night) {
        ink.setStyle(Paint.Style.FILL);
        ink.setTextAlign(Paint.Align.CENTER);
        ink.setTypeface(bold ? SERIF_BOLD : SERIF);
        ink.setTextSize(size);
        color(paper, night);
        canvas.drawText(value, x, y, ink);
    }

    private void rule(Canvas canvas, float startX, float y, float endX, float stopY) {
        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(0.8f);
        color(0xFF9A7134, 0xFFCF9A50);
        canvas.drawLine(startX, y, endX, stopY, ink);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero-scale Fit means the view has no usable area yet.
        if (fit.scale <= 0f) return;
        // restoreToCount undoes the translate and scale so they do not leak past this draw.
        int saved = canvas.save();
        canvas.translate(fit.left, fit.top);
        canvas.scale(fit.scale, fit.scale);

        ink.setStyle(Paint.Style.STROKE);
        ink.setStrokeWidth(0.8f);
        color(0xFF9A7134, 0xFFCF9A50);
        // Two nested rounded borders, the inner one inset by 3 units.
        canvas.drawRoundRect(2f, 2f, 358f, 418f, 7f, 7f, ink);
        canvas.drawRoundRect(5f, 5f, 355f, 415f, 5f, 5f, ink);

        text(canvas, "2027", 180f, 33f, 30f, true, 0xFF651A35, 0xFFE6BC76);
        rule(canvas, 18f, 24f, 112f, 24f);
        rule(canvas, 248f, 24f, 342f, 24f);

        for (int month = 0; month < AnnualCalendar2027.MONTHS; month++) {
            // Months sit in 3 columns 114 units apart and 4 rows 91 apart; e.g. month 4 (May) is
            // column 1, row 1, at left 126 and top 138.
            float left = 12f + (month % AnnualCalendar2027.COLUMNS) * 114f;
            float top = 47f + (month / AnnualCalendar2027.COLUMNS) * 91f;
            ink.setStyle(Paint.Style.STROKE);
            ink.setStrokeWidth(0.6f);
            color(0xFFA18046, 0xFFB98A52);
            canvas.drawRoundRect(left, top, left + 108f, top + 85f, 3f, 3f, ink);
            text(canvas, AnnualCalendar2027.monthName(month), left + 54f,
                    top + 11f, 10f, true, 0xFF651A35, 0xFFE6BC76);
            rule(canvas, left + 6f, top + 15f, left + 102f, top + 15f);

            // Weekday letters use the same 15-unit column spacing as the day numbers beneath them.
            for (int column = 0; column < 7; column++) {
                text(canvas, AnnualCalendar2027.weekday(column),
                        left + 9f + column * 15f, top + 25f, 7f, true,
                        0xFF8A6237, 0xFFC7985F);
            }
            for (int slot = 0; slot < AnnualCalendar2027.SLOTS; slot++) {
                String day = AnnualCalendar2027.day(month, slot);
                if (day.isEmpty()) continue;
                int column = slot % 7;
                // Columns 5 and 6 are Saturday and Sunday because the grid starts on Monday.
                boolean weekend = column >= 5;
                // Rows are 9.1 units apart; e.g. slot 30 is row 4, column 2, drawn at top + 70.4.
                text(canvas, day, left + 9f + column * 15f,
                        top + 34f + (slot / 7) * 9.1f, 8.2f, false,
                        weekend ? 0xFF651A35 : 0xFF63432D,
                        weekend ? 0xFFE6BC76 : 0xFFD5A774);
            }
        }
        canvas.restoreToCount(saved);
    }
}
