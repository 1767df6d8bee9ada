/*
 * Chooses and applies the app's display language from the tags listed in the app_locales XML
 * resource. The current tag comes from the platform's per-app locales on Android 13 and later, and
 * otherwise from a private preference. locale() and context() turn that tag into a Locale and a
 * configured Context, which string() and eventColour() read from. set() writes both stores and
 * refreshes widgets, and initialize() copies the stored preference into the platform once, guarded
 * by a preference flag. The device's 12- or 24-hour choice is read from system locales, so the
 * in-app language does not change it.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.icu.util.ULocale;
import android.os.Build;
import android.os.LocaleList;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

final class AppLanguage {

    private static final String PREFS = "wc_app_language";

    private static final String LANGUAGE = "language";

    private static final String DEFAULT = "en";

    /**
     * Parsed supported tags, null until the first successful enabled() call; volatile so a list
     * published by one thread is seen whole by others.
     */
    private static volatile List<String> enabled;

    private AppLanguage() {}

    /**
     * Returns tags in resource order, taken from each locale element's android:name attribute. A
     * parse failure throws IllegalStateException and caches nothing, so the next call parses
     * again.
     */
    static List<String> enabled(Context context) {
        List<String> cached = enabled;
        if (cached != null) return cached;
        List<String> loaded = new ArrayList<>();
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.app_locales)) {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && "locale".equals(parser.getName())) {
                    loaded.add(parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android", "name"));
                }
            }
        } catch (Exception error) {
            throw new IllegalStateException("Invalid supported language resources", error);
        }
        enabled = Collections.unmodifiableList(loaded);
        return enabled;
    }

    static String enabledJson(Context context) {
        return new JSONArray(enabled(context)).toString();
    }

    /**
     * Walks the system locales in preference order and tries five ever looser matches for each
     * one, returning the first hit; English is returned only when every locale fails, which
     * includes an empty list. For zh-TW, which names no script, the likely script Hant is filled
     * in, so if no earlier pass matched, the script pass picks a supported zh-Hant.
     */
    static String supportedSystemTag(List<String> supported,
            LocaleList systemLocales) {
        for (int i = 0; i < systemLocales.size(); i++) {
            Locale system = systemLocales.get(i);
            String language = system.toLanguageTag();
            for (String tag : supported) {
                if (tag.equalsIgnoreCase(language)) return tag;
            }
            String systemLanguage = system.getLanguage();
            String systemScript = system.getScript();
            // systemScript may hold an inferred script even when the locale names none; the later
            // checks on system.getScript() tell the two cases apart.
            if (systemScript.isEmpty()) {
                systemScript = ULocale.addLikelySubtags(
                        ULocale.forLocale(system)).getScript();
            }
            // Only a script the system locale names itself lets a language-plus-script tag with no
            // region win here.
            if (!system.getScript().isEmpty()) {
                for (String tag : supported) {
                    Locale candidate = Locale.forLanguageTag(tag);
                    if (systemLanguage.equals(candidate.getLanguage())
                            && systemScript.equals(candidate.getScript())
                            && candidate.getCountry().isEmpty()) {
                        return tag;
                    }
                }
            }
            // Candidates are compared after LanguageFormats.forTag expansion. When the system
            // locale names a script, the candidate's likely script must also agree.
            if (!system.getCountry().isEmpty()) {
                for (String tag : supported) {
                    Locale candidate = Locale.forLanguageTag(LanguageFormats.forTag(tag));
                    String candidateScript = ULocale.addLikelySubtags(
                            ULocale.forLocale(candidate)).getScript();
                    if (systemLanguage.equals(candidate.getLanguage())
                            && system.getCountry().equals(candidate.getCountry())
                            && (system.getScript().isEmpty()
                            || systemScript.equals(candidateScript))) {
                        return tag;
                    }
                }
            }
            // Accepts any supported tag with the same language and script, whatever its region.
            for (String tag : supported) {
                Locale candidate = Locale.forLanguageTag(tag);
                if (systemLanguage.equals(candidate.getLanguage())
                        && !systemScript.isEmpty()
                        && systemScript.equals(candidate.getScript())) {
                    return tag;
                }
            }
            // Last resort for this locale: a bare language tag with no subtags.
            for (String tag : supported) {
                if (Locale.forLanguageTag(tag).getLanguage().equals(systemLanguage)
                        && !tag.contains("-")) {
                    return tag;
                }
            }
        }
        return DEFAULT;
    }

    /**
     * On Android 13 and later, an empty app-locale list, meaning the app follows the system, maps
     * to English through supportedSystemTag. Before that, a saved tag no longer in the supported
     * list also yields English.
     */
    static String tag(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) {
                return supportedSystemTag(enabled(context), manager.getApplicationLocales());
            }
        }
        String saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(LANGUAGE, DEFAULT);
        return enabled(context).contains(saved) ? saved : DEFAULT;
    }

    static Locale locale(Context context) {
        return Locale.forLanguageTag(LanguageFormats.forTag(tag(context)));
    }

    /**
     * Non-English targets add UK English as the fallback for missing strings. If the current
     * configuration already equals the desired list, base is returned rather than wrapped in a new
     * context.
     */
    static Context context(Context base) {
        Locale target = locale(base);
        LocaleList current = base.getResources().getConfiguration().getLocales();
        LocaleList desired;
        if (target.getLanguage().equals("en")) {
            desired = new LocaleList(target);
        } else {
            desired = new LocaleList(target, Locale.UK);
        }
        if (desired.equals(current)) return base;
        Configuration configuration = new Configuration();
        configuration.setLocales(desired);
        return base.createConfigurationContext(configuration);
    }

    /**
     * Without arguments the plain getString is used, so the stored text is not run through
     * String.format, where a percent sign would be read as a format specifier.
     */
    static String string(Context context, int id, Object... arguments) {
        Context localized = context(context);
        return arguments.length == 0
                ? localized.getString(id)
                : localized.getString(id, arguments);
    }

    /**
     * Maps a stored colour key to its localized name; any other key yields an empty string.
     */
    static String eventColour(Context context, String value) {
        switch (value) {
            case "red": return string(context, R.string.wc_colour_red);
            case "orange": return string(context, R.string.wc_colour_orange);
            case "yellow": return string(context, R.string.wc_colour_yellow);
            case "green": return string(context, R.string.wc_colour_green);
            case "teal": return string(context, R.string.wc_colour_teal);
            case "blue": return string(context, R.string.wc_colour_blue);
            case "indigo": return string(context, R.string.wc_colour_indigo);
            case "violet": return string(context, R.string.wc_colour_violet);
            case "pink": return string(context, R.string.wc_colour_pink);
            case "wine": return string(context, R.string.wc_colour_wine);
            case "gold": return string(context, R.string.wc_colour_gold);
            case "slate": return string(context, R.string.wc_colour_slate);
            default: return "";
        }
    }

    /**
     * Uses the device locales, not the app's, so the hour format follows the device even when the
     * app shows another language.
     */
    static boolean device24Hour(Context context) {
        LocaleList system = Resources.getSystem().getConfiguration().getLocales();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = context.getSystemService(LocaleManager.class);
            if (manager != null) system = manager.getSystemLocales();
        }
        Configuration configuration = new Configuration();
        configuration.setLocales(system);
        return DateFormat.is24HourFormat(context.createConfigurationContext(configuration));
    }

    /**
     * The flag is set even when app locales already exist, so a later system choice is never
     * overwritten. A missing LocaleManager returns before the flag is set, so the copy is retried
     * on the next call.
     */
    static void initialize(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        SharedPreferences preferences = activity.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (preferences.getBoolean("androidInitialized", false)) return;
        LocaleManager manager = activity.getSystemService(LocaleManager.class);
        if (manager == null) return;
        String saved = preferences.getString(LANGUAGE, DEFAULT);
        if (manager.getApplicationLocales().isEmpty()) {
            String effective = enabled(activity).contains(saved) ? saved : DEFAULT;
            manager.setApplicationLocales(LocaleList.forLanguageTags(effective));
        }
        preferences.edit().putBoolean("androidInitialized", true).apply();
    }

    /**
     * Returns false for an unsupported tag, and true with no side effects if it is already active.
     * The preference is written on every version so that tag() finds it before Android 13.
     */
    static boolean set(Activity activity, String requested) {
        if (!enabled(activity).contains(requested)) return false;
        if (requested.equals(tag(activity))) return true;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(LANGUAGE, requested)
                .apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            LocaleManager manager = activity.getSystemService(LocaleManager.class);
            if (manager != null) {
                manager.setApplicationLocales(LocaleList.forLanguageTags(requested));
            }
        }
        // Before Android 13 the activity is recreated so its views reload strings through
        // context(); an activity that is finishing or destroyed is skipped.
        activity.runOnUiThread(() -> {
            WorldMonthWidget.refreshAll(activity);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !activity.isFinishing()
                    && !activity.isDestroyed()) {
                activity.recreate();
            }
        });
        return true;
    }
}
