package com.gallavex.worldcalendars;

/** The widget studio's colour palette, in the order WidgetAppearance's tables follow. */
final class WidgetStudioPolicy {
    static final String[] KEYS = {"wine", "red", "pink", "orange", "gold", "yellow", "green",
            "teal", "blue", "indigo", "violet", "slate"};
    /** The event colours WidgetAgenda gives the same names, in palette order. */
    static final int[] COLOURS = {0xff913659, 0xffb72937, 0xffbc3f84, 0xffc45b0b, 0xff856000,
            0xfff2cf39, 0xff29714b, 0xff007a78, 0xff246d9b, 0xff47489e, 0xff754298, 0xff566c7e};

    private WidgetStudioPolicy() {
    }

    /** A palette key as it is, anything else "original". */
    static String key(String colour) {
        return index(colour) < 0 ? "original" : colour;
    }

    /** The palette position of the key, or -1 for "original" and unknown keys. */
    static int index(String colour) {
        for (int i = 0; i < KEYS.length; i++) if (KEYS[i].equals(colour)) return i;
        return -1;
    }
}
