/*
 * Holds one widget's look as a value whose fields are all final. The full constructor normalises
 * each option: motif, footer mode and weekend fall back to their first allowed choice, intensity,
 * type scale and transparency are clamped, and colour goes through WidgetStudioPolicy.key. The
 * shorter constructors only fill defaults. forWidget reads these values from one private
 * preferences file, using keys of the form name + "_" + widget id; save writes them back through
 * the same write helper, remove erases them, and remap moves them with three custom preset slots
 * to another id. The other methods turn the choices into alpha values, drawable resources and ARGB
 * text colours.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Appearance model for the ordinary month widget.  Interactive choices
 * are validated through WidgetInteractivePolicy.
 */
final class WidgetAppearance {
    /**
     * Used by forWidget when no transparency has been saved for a widget.
     */
    static final int DEFAULT_TRANSPARENCY = 65;
    private static final String PREFERENCES = "world_month_appearance";

    /**
     * Indexed by WidgetStudioPolicy.index(colour) and chosen when lightText is true; every theme,
     * footer and event array here lists the same twelve hues in the same order, so a new hue must
     * go at the same position in each.
     */
    private static final int[] LIGHT_SURFACES = {
            R.drawable.widget_theme_wine_light, R.drawable.widget_theme_red_light,
            R.drawable.widget_theme_pink_light, R.drawable.widget_theme_orange_light,
            R.drawable.widget_theme_gold_light, R.drawable.widget_theme_yellow_light,
            R.drawable.widget_theme_green_light, R.drawable.widget_theme_teal_light,
            R.drawable.widget_theme_blue_light, R.drawable.widget_theme_indigo_light,
            R.drawable.widget_theme_violet_light, R.drawable.widget_theme_slate_light
    };

    /**
     * Chosen by surfaceResource when lightText is false.
     */
    private static final int[] DARK_SURFACES = {
            R.drawable.widget_theme_wine_dark, R.drawable.widget_theme_red_dark,
            R.drawable.widget_theme_pink_dark, R.drawable.widget_theme_orange_dark,
            R.drawable.widget_theme_gold_dark, R.drawable.widget_theme_yellow_dark,
            R.drawable.widget_theme_green_dark, R.drawable.widget_theme_teal_dark,
            R.drawable.widget_theme_blue_dark, R.drawable.widget_theme_indigo_dark,
            R.drawable.widget_theme_violet_dark, R.drawable.widget_theme_slate_dark
    };

    /**
     * Read by footerResource with the same index and light/dark rule as the surfaces.
     */
    private static final int[] LIGHT_FOOTERS = {
            R.drawable.widget_footer_wine_light, R.drawable.widget_footer_red_light,
            R.drawable.widget_footer_pink_light, R.drawable.widget_footer_orange_light,
            R.drawable.widget_footer_gold_light, R.drawable.widget_footer_yellow_light,
            R.drawable.widget_footer_green_light, R.drawable.widget_footer_teal_light,
            R.drawable.widget_footer_blue_light, R.drawable.widget_footer_indigo_light,
            R.drawable.widget_footer_violet_light, R.drawable.widget_footer_slate_light
    };

    private static final int[] DARK_FOOTERS = {
            R.drawable.widget_footer_wine_dark, R.drawable.widget_footer_red_dark,
            R.drawable.widget_footer_pink_dark, R.drawable.widget_footer_orange_dark,
            R.drawable.widget_footer_gold_dark, R.drawable.widget_footer_yellow_dark,
            R.drawable.widget_footer_green_dark, R.drawable.widget_footer_teal_dark,
            R.drawable.widget_footer_blue_dark, R.drawable.widget_footer_indigo_dark,
            R.drawable.widget_footer_violet_dark, R.drawable.widget_footer_slate_dark
    };

    /** One event pill background for each Studio palette entry, in palette order. */
    private static final int[] EVENT_BACKGROUNDS = {
            R.drawable.widget_event_wine, R.drawable.widget_event_red,
            R.drawable.widget_event_pink, R.drawable.widget_event_orange,
            R.drawable.widget_event_gold, R.drawable.widget_event_yellow,
            R.drawable.widget_event_green, R.drawable.widget_event_teal,
            R.drawable.widget_event_blue, R.drawable.widget_event_indigo,
            R.drawable.widget_event_violet, R.drawable.widget_event_slate
    };

    /** The same pills with rounded corners, for "Rounded events". */
    private static final int[] ROUNDED_EVENT_BACKGROUNDS = {
            R.drawable.widget_event_wine_round, R.drawable.widget_event_red_round,
            R.drawable.widget_event_pink_round, R.drawable.widget_event_orange_round,
            R.drawable.widget_event_gold_round, R.drawable.widget_event_yellow_round,
            R.drawable.widget_event_green_round, R.drawable.widget_event_teal_round,
            R.drawable.widget_event_blue_round, R.drawable.widget_event_indigo_round,
            R.drawable.widget_event_violet_round, R.drawable.widget_event_slate_round
    };

    /**
     * After construction transparency and motifIntensity lie in 0–100 and typeScale lies in
     * 90–110.
     */
    final int transparency, motifIntensity, typeScale;
    final boolean lightText, footer, showEarlier, showTitles, roundedEvents;
    /**
     * motif, footerMode and weekend always hold one of the WidgetInteractivePolicy choices; colour
     * holds whatever WidgetStudioPolicy.key returns.
     */
    final String colour, motif, footerMode, weekend;

    /**
     * Defaults to the "original" colour with footer, earlier events and titles all shown.
     */
    WidgetAppearance(int transparency, boolean lightText) {
        this(transparency, lightText, "original", true, true, true);
    }

    /**
     * Adds motif "original" at intensity 100, footer mode "today", weekend "classic", type scale
     * 100 and square event pills.
     */
    WidgetAppearance(int transparency, boolean lightText, String colour, boolean footer,
                     boolean showEarlier, boolean showTitles) {
        this(transparency, lightText, colour, footer, showEarlier, showTitles,
                "original", 100, "today", "classic", 100, false);
    }

    /**
     * An unknown or null string falls back to the first policy choice, so motif "stars" becomes
     * "original", and typeScale 120 becomes 110.
     */
    WidgetAppearance(int transparency, boolean lightText, String colour, boolean footer,
                     boolean showEarlier, boolean showTitles, String motif, int motifIntensity,
                     String footerMode, String weekend, int typeScale, boolean roundedEvents) {
        this.motif = WidgetInteractivePolicy.option(motif, WidgetInteractivePolicy.MOTIFS);
        this.motifIntensity = WidgetInteractivePolicy.intensity(motifIntensity);
        this.footerMode = WidgetInteractivePolicy.option(footerMode, WidgetInteractivePolicy.FOOTERS);
        this.weekend = WidgetInteractivePolicy.option(weekend, WidgetInteractivePolicy.WEEKENDS);
        this.typeScale = WidgetInteractivePolicy.typeScale(typeScale);
        this.roundedEvents = roundedEvents;
        // For example, -5 becomes 0 and 150 becomes 100.
        this.transparency = Math.max(0, Math.min(100, transparency));
        this.lightText = lightText;
        this.colour = WidgetStudioPolicy.key(colour);
        this.footer = footer;
        this.showEarlier = showEarlier;
        this.showTitles = showTitles;
    }

    /** 0 % transparency is fully opaque; 100 % is fully see-through. */
    int panelAlpha() {
        // With the default 65, (100 - 65) * 255 / 100 = 89.25, which rounds to 89.
        return Math.round((100 - transparency) * 255f / 100f);
    }

    /**
     * The "original" motif follows panel opacity: at transparency 65 with light text, 89 * 0.94 =
     * 83.66, so the result is 84. Other motifs ignore transparency: 255 * 0.72 = 183.6, and at
     * intensity 50 that gives 91.8, so 92.
     */
    int mapAlpha() {
        if ("none".equals(motif)) return 0;
        float base = "original".equals(motif)
                ? panelAlpha() * (lightText ? 0.94f : 0.42f)
                : 255 * (lightText ? 0.72f : 0.36f);
        return Math.round(base * motifIntensity / 100f);
    }

    int motifResource() {
        // motif is always one of MOTIFS here, so the default branch only shares the "none"
        // resource, which mapAlpha and gapAlpha draw at alpha 0.
        switch (motif) {
            case "compass": return R.drawable.month_widget_compass;
            case "aztec": return R.drawable.widget_aztec_motif;
            case "celestial": return R.drawable.widget_celestial_motif;
            case "zodiac": return R.drawable.widget_zodiac_motif;
            case "clock": return R.drawable.widget_clock_motif;
            case "none": default: return R.drawable.toolbar_geography;
        }
    }
    /**
     * At transparency 65 the panel alpha is 89, so 96 + 22.25 = 118.25; at intensity 100 that
     * rounds to 118.
     */
    int gapAlpha() { return "none".equals(motif) ? 0 : Math.round((96 + panelAlpha() / 4f) * motifIntensity / 100f); }
    /**
     * Looks up the exact ARGB value in WidgetStudioPolicy.COLOURS, and the first match wins. A
     * colour not in the palette keeps index 0 and gets the first pill.
     */
    int eventBackground(int eventColour) {
        int index = 0;
        for (int i = 0; i < WidgetStudioPolicy.COLOURS.length; i++) {
            if (WidgetStudioPolicy.COLOURS[i] == eventColour) {
                index = i;
                break;
            }
        }
        return (roundedEvents ? ROUNDED_EVENT_BACKGROUNDS : EVENT_BACKGROUNDS)[index];
    }
    /**
     * Matches the panel so footer and panel fade together.
     */
    int footerAlpha() { return panelAlpha(); }

    /**
     * A negative index means the colour key is not a palette entry, as for "original".
     */
    int surfaceResource() {
        int index = WidgetStudioPolicy.index(colour);
        if (index < 0) {
            // "Original" uses the plain one-tone surface.
            return lightText ? R.drawable.month_widget_surface
                    : R.drawable.month_widget_surface_pale;
        }
        return lightText ? LIGHT_SURFACES[index] : DARK_SURFACES[index];
    }

    /**
     * Uses the same index rule as surfaceResource, with dedicated "original" footers.
     */
    int footerResource() {
        int index = WidgetStudioPolicy.index(colour);
        if (index < 0) return lightText
                ? R.drawable.widget_footer_original_light
                : R.drawable.widget_footer_original_dark;
        return lightText ? LIGHT_FOOTERS[index] : DARK_FOOTERS[index];
    }

    /**
     * These are opaque ARGB values, and each pair switches on lightText alone.
     */
    int textColor() { return lightText ? 0xfffff8e9 : 0xff321626; }
    int mutedColor() { return lightText ? 0xffe6d9cd : 0xff4c343d; }
    int accentColor() { return lightText ? 0xffffd383 : 0xff73213d; }

    /**
     * All widgets share this one file; the id suffix on each key keeps them apart.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys use the same defaults as the constructors. Stored values still pass through the
     * constructor, so out-of-range or unknown entries are corrected on read.
     */
    static WidgetAppearance forWidget(Context context, int widgetId) {
        SharedPreferences preferences = prefs(context);
        return new WidgetAppearance(
                preferences.getInt("transparency_" + widgetId, DEFAULT_TRANSPARENCY),
                preferences.getBoolean("lightText_" + widgetId, true),
                preferences.getString("colour_" + widgetId, "original"),
                preferences.getBoolean("footer_" + widgetId, true),
                preferences.getBoolean("showEarlier_" + widgetId, true),
                preferences.getBoolean("showTitles_" + widgetId, true),
                preferences.getString("motif_" + widgetId, "original"),
                preferences.getInt("motifIntensity_" + widgetId, 100),
                preferences.getString("footerMode_" + widgetId, "today"),
                preferences.getString("weekend_" + widgetId, "classic"),
                preferences.getInt("typeScale_" + widgetId, 100),
                preferences.getBoolean("roundedEvents_" + widgetId, false));
    }

    /**
     * Stages every field without applying, so save and remap can choose the target id and add more
     * edits. The key names must stay in step with forWidget and erase.
     */
    private SharedPreferences.Editor write(SharedPreferences.Editor editor, int widgetId) {
        return editor.putInt("transparency_" + widgetId, transparency)
                .putBoolean("lightText_" + widgetId, lightText)
                .putString("colour_" + widgetId, colour)
                .putBoolean("footer_" + widgetId, footer)
                .putBoolean("showEarlier_" + widgetId, showEarlier)
                .putBoolean("showTitles_" + widgetId, showTitles)
                .putString("motif_" + widgetId, motif)
                .putInt("motifIntensity_" + widgetId, motifIntensity)
                .putString("footerMode_" + widgetId, footerMode)
                .putString("weekend_" + widgetId, weekend)
                .putInt("typeScale_" + widgetId, typeScale)
                .putBoolean("roundedEvents_" + widgetId, roundedEvents);
    }

    void save(Context context, int widgetId) { write(prefs(context).edit(), widgetId).apply(); }

    /**
     * Removes the twelve appearance keys and the three custom preset slots. write never touches
     * the custom slots; only saveCustom and remap do.
     */
    private static SharedPreferences.Editor erase(SharedPreferences.Editor editor, int widgetId) {
        for (String key : new String[] {"transparency_", "lightText_", "colour_", "footer_",
                "showEarlier_", "showTitles_", "motif_", "motifIntensity_", "footerMode_",
                "weekend_", "typeScale_", "roundedEvents_", "custom0_", "custom1_", "custom2_"}) {
            editor.remove(key + widgetId);
        }
        return editor;
    }

    /**
     * Joins colour, transparency, lightText, motif, intensity, weekend, typeScale and
     * roundedEvents with "|". For example, a default widget ends in
     * "|65|true|original|100|classic|100|false". Footer, footerMode, showEarlier and showTitles
     * are not part of a preset.
     */
    String preset() {
        return colour + "|" + transparency + "|" + lightText + "|" + motif
                + "|" + motifIntensity + "|" + weekend + "|" + typeScale
                + "|" + roundedEvents;
    }

    /**
     * Returns "" when the slot is unset; remap and erase only handle slots 0–2.
     */
    static String custom(Context context, int widgetId, int slot) {
        return prefs(context).getString("custom" + slot + "_" + widgetId, "");
    }

    static void saveCustom(Context context, int widgetId, int slot, String preset) {
        prefs(context).edit().putString("custom" + slot + "_" + widgetId, preset).apply();
    }

    static void remove(Context context, int widgetId) {
        erase(prefs(context).edit(), widgetId).apply();
    }

    /**
     * Moves the complete appearance and custom presets stored for one widget
     * id to another in a single edit.
     */
    static void remap(Context context, int fromId, int toId) {
        // Without this check, erase would delete the values just written for the same id.
        if (fromId == toId) return;
        SharedPreferences preferences = prefs(context);
        // The transparency key marks a saved appearance. Without it nothing moves, not even custom
        // presets.
        if (!preferences.contains("transparency_" + fromId)) return;
        // The values pass through forWidget's normalisation and are staged under toId. Custom
        // copies and erasure of fromId go into the same editor, so one apply performs the whole
        // move.
        SharedPreferences.Editor editor = forWidget(context, fromId).write(preferences.edit(), toId);
        for (int slot = 0; slot < 3; slot++) {
            String preset = preferences.getString("custom" + slot + "_" + fromId, null);
            if (preset != null) editor.putString("custom" + slot + "_" + toId, preset);
        }
        erase(editor, fromId).apply();
    }

    /**
     * True for tall or near-square and for very wide sizes. For example, 300×300 gives true (300 <
     * 345), 400×300 gives false, and 700×300 gives true (700 > 660).
     */
    static boolean showFullMap(int width, int height) {
        return width < height * 1.15f || width > height * 2.2f;
    }
}
