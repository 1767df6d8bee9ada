/*
 * Persists day-colour settings as one JSON string in private shared preferences, fully validates
 * that string before storing or using it, and answers per-day Mark lookups from a parsed cache.
 * write does a compare-and-set: under the class lock it checks that the stored text still equals
 * what the caller last saw, validates the new text, commits it and refreshes the cache, then posts
 * a widget refresh to the main thread. read and mark take the same class lock, so a lookup never
 * sees a half-updated cache. blend turns a Mark into an opaque colour over a background.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class DayColourStore {
    private static final String FILE = "wc-day-colours-v1";
    private static final String KEY = "settings";

    private DayColourStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns the raw JSON text, or the empty default when nothing is stored; validate treats that
     * empty text as having no marks.
     */
    static synchronized String read(Context context) {
        return prefs(context).getString(KEY, "");
    }

    private static boolean hex(String value) {
        // The whole string must match a hash sign and exactly six hex digits, so "#1A2b3C" passes
        // while "#FFF" or "1A2B3C" fails.
        return value != null && value.matches("#[0-9A-Fa-f]{6}");
    }

    private static int percent(Object value) {
        // Only an Integer from 0 to 100 inclusive passes; a Double, Long or string throws.
        if (!(value instanceof Integer) || ((Integer) value) < 0 || ((Integer) value) > 100)
            throw new IllegalArgumentException("Transparency");
        return (Integer) value;
    }

    private static Mark pair(JSONObject object) throws Exception {
        // Exactly two keys are allowed, and since both colour and transparency are read, those
        // must be the two. The hex digits are ORed with an opaque alpha, so "#336699" becomes
        // 0xFF336699.
        if (object.length() != 2 || !hex(object.getString("colour")))
            throw new IllegalArgumentException("Colour");
        return new Mark(
            (int) (0xff000000L | Long.parseLong(object.getString("colour").substring(1), 16)),
            percent(object.get("transparency")),
            "fill"
        );
    }

    private static Mark dayPair(JSONObject object) throws Exception {
        // The two-key form is a plain fill mark. Longer forms need mode and colour, with
        // transparency as the third key and borderOpacity as the optional fourth.
        if (object.length() == 2) return pair(object);
        if ((object.length() != 3 && object.length() != 4)
            || !object.has("mode")
            || !hex(object.getString("colour"))
            || (object.length() == 4 && !object.has("borderOpacity")))
            throw new IllegalArgumentException("Day colour");
        Object mode = object.get("mode");
        if (!(mode instanceof String)
            || (!mode.equals("fill") && !mode.equals("border") && !mode.equals("both")))
            throw new IllegalArgumentException("Day colour mode");
        // A fill mark draws no border, so a borderOpacity on it is rejected.
        if (mode.equals("fill") && object.has("borderOpacity"))
            throw new IllegalArgumentException("Border opacity");
        // Without borderOpacity the value defaults to the complement of transparency, so
        // transparency 30 gives border opacity 70.
        return new Mark(
            (int) (0xff000000L | Long.parseLong(object.getString("colour").substring(1), 16)),
            percent(object.get("transparency")),
            (String) mode,
            object.has("borderOpacity")
                ? percent(object.get("borderOpacity"))
                : 100 - percent(object.get("transparency"))
        );
    }

    private static void levels(JSONObject object) throws Exception {
        // Validation only: at most 128 entries, each keyed by a hex colour and valued by a
        // percent.
        if (object.length() > 128) throw new IllegalArgumentException("Colour levels");
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!hex(key)) throw new IllegalArgumentException("Colour key");
            percent(object.get(key));
        }
    }

    private static void list(JSONArray array) throws Exception {
        // Validation only: at most 12 colour and transparency pairs, and each element must be a
        // JSON object.
        if (array.length() > 12) throw new IllegalArgumentException("Saved colours");
        for (int index = 0; index < array.length(); index++) pair(array.getJSONObject(index));
    }

    private static Map<LocalDate, Mark> validate(String raw) throws Exception {
        Map<LocalDate, Mark> result = new HashMap<>();
        if (raw.isEmpty()) return result;
        if (raw.length() > 512000) throw new IllegalArgumentException("Size");
        JSONTokener parser = new JSONTokener(raw);
        Object parsed = parser.nextValue();
        // nextClean returns 0 only at the end of input, so any text after the object is rejected.
        if (!(parsed instanceof JSONObject) || parser.nextClean() != 0)
            throw new IllegalArgumentException("JSON");
        JSONObject root = (JSONObject) parsed;
        // Each of the six keys is fetched below with a getter that throws when the key is absent,
        // so the root must hold exactly schema, marks, levels, recent, favourites and profiles,
        // and schema must be the Integer 1.
        if (root.length() != 6 || !Integer.valueOf(1).equals(root.get("schema")))
            throw new IllegalArgumentException("Schema");
        JSONObject marks = root.getJSONObject("marks");
        if (marks.length() > 5000) throw new IllegalArgumentException("Days");
        Iterator<String> days = marks.keys();
        while (days.hasNext()) {
            String text = days.next();
            LocalDate day = LocalDate.parse(text);
            // The round-trip check demands canonical yyyy-MM-dd text, which also makes the string
            // comparisons chronological and limits years to 1700 through 2200.
            if (!day.toString().equals(text)
                || text.compareTo("1700-01-01") < 0
                || text.compareTo("2200-12-31") > 0)
                throw new IllegalArgumentException("Date");
            result.put(day, dayPair(marks.getJSONObject(text)));
        }
        // These sections are checked but not returned; only marks reach the result map.
        levels(root.getJSONObject("levels"));
        list(root.getJSONArray("recent"));
        list(root.getJSONArray("favourites"));
        JSONObject profiles = root.getJSONObject("profiles");
        if (profiles.length() > 20) throw new IllegalArgumentException("Profiles");
        Iterator<String> names = profiles.keys();
        while (names.hasNext()) {
            String name = names.next();
            if (name.length() < 1
                || name.length() > 40
                || !name.trim().equals(name)
                || name.matches(".*[\\x00-\\x1f\\x7f].*")
                || name.equals("__proto__")
                || name.equals("prototype")
                || name.equals("constructor")
                || name.equals("Classic")
                || name.equals("Pastel")
                || name.equals("Vivid"))
                throw new IllegalArgumentException("Profile name");
            JSONObject profile = profiles.getJSONObject(name);
            // Exactly the two keys read next, levels and favourites.
            if (profile.length() != 2) throw new IllegalArgumentException("Profile");
            levels(profile.getJSONObject("levels"));
            list(profile.getJSONArray("favourites"));
        }
        return result;
    }

    // Stores value only if the current settings still equal expectedCurrent and value validates.
    static boolean write(Context context, String expectedCurrent, String value) {
        // Cheap rejections run before the lock is taken; an empty value is refused, so write never
        // stores the empty no-settings state.
        if (expectedCurrent == null
            || value == null
            || value.isEmpty()
            || expectedCurrent.length() > 512000
            || value.length() > 512000)
            return false;
        synchronized (DayColourStore.class) {
            try {
                // A caller holding stale text gets false and must re-read before retrying.
                if (!read(context).equals(expectedCurrent)) return false;
                Map<LocalDate, Mark> parsed = validate(value);
                // Validation runs before the commit, so text that fails it is never stored. commit
                // is synchronous, and when it returns false the cache is left untouched.
                if (!prefs(context).edit().putString(KEY, value).commit()) return false;
                // Priming the cache with the map just parsed lets the next mark call skip
                // reparsing.
                cachedRaw = value;
                cachedMarks = parsed;
            } catch (Exception failure) {
                return false;
            }
        }
        Context app = context.getApplicationContext();
        // The refresh is posted with the application context after the lock is released, so it
        // runs on the main thread without holding the store lock.
        new Handler(Looper.getMainLooper()).post(() -> WorldMonthWidget.refreshAll(app));
        return true;
    }

    /**
     * Parsed day mark: colour is opaque ARGB, transparency and borderOpacity are percents from 0
     * to 100, and mode is fill, border or both.
     */
    static final class Mark {
        final int colour;
        final int transparency;
        final String mode;
        final int borderOpacity;
        Mark(int colour, int transparency, String mode) {
            this(colour, transparency, mode, 100 - transparency);
        }
        Mark(int colour, int transparency, String mode, int borderOpacity) {
            this.colour = colour;
            this.transparency = transparency;
            this.mode = mode;
            this.borderOpacity = borderOpacity;
        }
        /**
         * For the three accepted modes, both draws a border and a fill, fill draws no border, and
         * border draws no fill.
         */
        boolean border() {
            return !"fill".equals(mode);
        }
        boolean fill() {
            return !"border".equals(mode);
        }
    }

    /**
     * cachedRaw starts null, so the first mark call always parses; both fields are guarded by the
     * class lock.
     */
    private static String cachedRaw;
    private static Map<LocalDate, Mark> cachedMarks = new HashMap<>();

    static synchronized Mark mark(Context context, LocalDate day) {
        try {
            String value = read(context);
            // If the stored text is invalid, validate throws before either cache field changes, so
            // null is returned and the next call tries again.
            if (!value.equals(cachedRaw)) {
                cachedMarks = validate(value);
                cachedRaw = value;
            }
            // Returns null for a day without a mark.
            return cachedMarks.get(day);
        } catch (Exception failure) {
            return null;
        }
    }

    // Mixes the mark colour over the background per channel, weighted by transparency percent.
    static int blend(Mark mark, int background) {
        // Alpha is forced opaque, and the background's alpha bits are ignored.
        int result = 0xff000000;
        int[] shifts = new int[]{16, 8, 0};
        for (int shift : shifts) {
            int c = (mark.colour >> shift) & 255;
            int b = (background >> shift) & 255;
            // Adding 50 before dividing rounds to the nearest value. A mark channel of 200 over a
            // background of 100 at transparency 30 gives (14000 + 3000 + 50) / 100 = 170.
            // Transparency 0 yields the mark colour and 100 yields the background.
            int value = (c * (100 - mark.transparency) + b * mark.transparency + 50) / 100;
            result |= value << shift;
        }
        return result;
    }
}
