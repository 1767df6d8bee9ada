/*
 * Holds one immutable palette of ARGB colors for the reader views. light and candle are the only
 * two palettes, and callers read the fields directly, as the reminder card does for surfaceAlt,
 * border, text and accent.
 */
package com.gallavex.worldcalendars;

final class ReaderTheme {
    /**
     * True only for the palette built by candle.
     */
    final boolean candle;
    final int appBg;
    final int surface;
    final int surfaceAlt;
    final int accent;
    final int text;
    final int textMuted;
    final int textOnAccent;
    final int border;
    final int scrim;

    /**
     * The constructor is private, so the two factory methods are the only way to get a palette.
     */
    private ReaderTheme(boolean candle,int appBg,int surface,int surfaceAlt,int accent,
                        int text,int textMuted,int textOnAccent,int border,int scrim) {
        this.candle = candle;
        this.appBg = appBg;
        this.surface = surface;
        this.surfaceAlt = surfaceAlt;
        this.accent = accent;
        this.text = text;
        this.textMuted = textMuted;
        this.textOnAccent = textOnAccent;
        this.border = border;
        this.scrim = scrim;
    }

    static ReaderTheme light() {
        return new ReaderTheme(false,0xFFF3E3C6,0xFFEAD8B7,0xFFF8EDD7,0xFF5A1733,
                0xFF38252A,0xFF7F6953,0xFFF8E9CB,0xFFC7A671,0x55000000);
    }

    static ReaderTheme candle() {
        return new ReaderTheme(true,0xFF221713,0xFF2B1E19,0xFF3B2A23,0xFF7A4338,
                0xFFFCFBF8,0xFFEEE2D2,0xFFFFF4E2,0xFFB58C57,0x66000000);
    }
}
