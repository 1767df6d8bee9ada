package com.gallavex.worldcalendars;

/** The widget day popup's size in dp, kept inside the screen with a margin. */
final class WidgetWindowSize {
    private WidgetWindowSize() {
    }

    static int height(int screenHeightDp) {
        return Math.max(240, Math.min(640, screenHeightDp - 48));
    }

    /** Landscape screens get a narrower popup so the card keeps a portrait shape. */
    static int widthForWindow(int screenWidthDp, int screenHeightDp) {
        int width = Math.min(420, screenWidthDp - 32);
        if (screenWidthDp > screenHeightDp) width = Math.min(width, Math.round(height(screenHeightDp) * 0.9f));
        return Math.max(240, width);
    }
}
