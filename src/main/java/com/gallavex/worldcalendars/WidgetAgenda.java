/*
 * Stores the agenda shown by the month widget as one JSON file and expands it into per-day entry
 * lists. publish validates a whole payload, writes it atomically and refreshes the widgets, while
 * month and months read the same file and compute which dates each event falls on. File access and
 * the parsed-array cache share the class lock, since validated is a static synchronized method. A
 * payload reaches disk only after every row passes validateRule. Each event is a single date, an
 * explicit sorted date list, a fixed day step, or a monthly or yearly day-of-month rule.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Strict agenda rendered by the home-screen month widget. */
final class WidgetAgenda {
    /**
     * Limit of 6 MiB applied both to the stored file size and to the UTF-8 size of a payload.
     */
    private static final int MAX_BYTES = 6 * 1024 * 1024;
    private static final int MAX_RECORDS = 100;
    private static final String FILE = "home-month-agenda-v1.json";
    /**
     * Sorts a day's entries by time string, so untimed entries with an empty time come before
     * 08:00, then by title ignoring case, then by key.
     */
    private static final Comparator<Entry> ORDER = Comparator
            .comparing((Entry entry) -> entry.time)
            .thenComparing(entry -> entry.title, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(entry -> entry.key);
    /**
     * Last validated file bytes and their parsed events; validated reuses the array when the bytes
     * are identical, so repeated widget reads skip parsing.
     */
    private static byte[] cachedBytes;
    private static JSONArray cachedEvents;

    private WidgetAgenda() {}

    static final class Entry {
        final String key;
        final String title;
        final String time;
        final int color;

        /**
         * A row needs a non-empty key, a title of 1 to 72 characters, and a time that is empty or
         * 24-hour HH:mm; a missing key, title or time also throws.
         */
        Entry(JSONObject row) throws JSONException {
            key = row.getString("key");
            title = row.getString("title");
            time = row.getString("time");
            color = WidgetAgenda.color(row.optString("color"));
            if (key.isEmpty() || title.isEmpty() || title.length() > 72
                    || (!time.isEmpty() && !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))) {
                throw new JSONException("Invalid widget entry");
            }
        }
    }

    /**
     * A #RRGGBB value becomes an opaque ARGB colour, for example #112233 gives 0xff112233;
     * otherwise the name is looked up in a fixed palette, and any unknown name gets the default.
     */
    private static int color(String name) {
        if (name != null && name.matches("#[0-9A-Fa-f]{6}")) {
            return 0xff000000 | (int) Long.parseLong(name.substring(1), 16);
        }
        switch (name) {
            case "indigo": return 0xff47489e;
            case "orange": return 0xffc45b0b;
            case "violet": return 0xff754298;
            case "yellow": return 0xfff2cf39;
            case "red": return 0xffb72937;
            case "gold": return 0xff856000;
            case "pink": return 0xffbc3f84;
            case "teal": return 0xff007a78;
            case "wine": return 0xff913659;
            case "green": return 0xff29714b;
            case "slate": return 0xff566c7e;
            default: return 0xff246d9b;
        }
    }

    private static AtomicFile store(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), FILE));
    }

    private static byte[] read(AtomicFile source) throws IOException {
        try {
            // The size is checked on the file before reading, so an oversized file is rejected
            // without being read.
            if (source.getBaseFile().length() > MAX_BYTES) {
                throw new IOException("Widget agenda too large");
            }
            return source.readFully();
        } catch (FileNotFoundException ordinaryEmpty) {
            // Only a missing file with no backup counts as an empty agenda.
            if (source.getBaseFile().exists()
                    || new File(source.getBaseFile().getPath() + ".bak").exists()) {
                throw ordinaryEmpty;
            }
            // An empty result makes month and months return an empty map rather than fail.
            return new byte[0];
        }
    }

    static boolean publish(
            Context context, String payload, boolean initialBootstrap) {
        try {
            // A string longer than the limit in characters cannot fit in UTF-8 bytes either, so it
            // is refused before encoding; the byte check then catches multi-byte text.
            if (payload == null || payload.length() > MAX_BYTES) return false;
            byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_BYTES) return false;
            synchronized (WidgetAgenda.class) {
                AtomicFile target = store(context);
                byte[] current = read(target);
                // An identical payload counts as success without a rewrite or a widget refresh.
                if (Arrays.equals(current, bytes)) return true;
                JSONArray incoming = validated(bytes);
                // An initial bootstrap that sends no events does not replace a stored agenda that
                // still has events; it reports success and keeps the old file. If the stored file
                // cannot be decoded, decode throws and publish returns false.
                if (initialBootstrap && incoming.length() == 0 && current.length != 0) {
                    JSONArray existing =
                            decode(new String(current, StandardCharsets.UTF_8));
                    if (existing.length() > 0) return true;
                }
                FileOutputStream output = target.startWrite();
                try {
                    output.write(bytes);
                    // The data is flushed to the device before finishWrite commits it; on any
                    // failure, failWrite abandons the new file and the old contents stay in place.
                    output.getFD().sync();
                    target.finishWrite(output);
                } catch (IOException | RuntimeException e) {
                    target.failWrite(output);
                    throw e;
                }
            }
            // Widgets are refreshed outside the class lock, and only after a successful write.
            WorldMonthWidget.refreshAll(context);
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            return false;
        }
    }

    private static JSONArray decode(String payload) throws JSONException {
        JSONTokener tokens = new JSONTokener(payload);
        Object parsed = tokens.nextValue();
        // The payload must be one JSON object with nothing but whitespace after it.
        if (!(parsed instanceof JSONObject) || tokens.nextClean() != 0) {
            throw new JSONException("Invalid widget agenda");
        }
        JSONObject root = (JSONObject) parsed;
        // The schema must be the integer 1; a string such as "1" does not match.
        if (!Integer.valueOf(1).equals(root.opt("schema"))) {
            throw new JSONException("Unknown widget agenda format");
        }
        JSONArray rows = root.getJSONArray("events");
        if (rows.length() > MAX_RECORDS) {
            throw new JSONException("Too many widget entries");
        }
        // Keys must be unique across rows; a row that is not an object or lacks a key throws here.
        Set<String> rowKeys = new HashSet<>();
        for (int index = 0; index < rows.length(); index++) {
            if (!rowKeys.add(rows.getJSONObject(index).getString("key"))) {
                throw new JSONException("Repeated widget entry");
            }
        }
        return rows;
    }

    static Map<LocalDate, List<Entry>> month(Context context, YearMonth month)
            throws IOException {
        byte[] raw;
        synchronized (WidgetAgenda.class) {
            raw = read(store(context));
        }
        if (raw.length == 0) return new HashMap<>();
        try {
            return occurrences(validated(raw), month);
        } catch (JSONException | DateTimeException e) {
            throw new IOException("Widget agenda unavailable", e);
        }
    }

    static Map<LocalDate, List<Entry>> months(
            Context context, YearMonth firstMonth, int monthCount) throws IOException {
        // At most 14 consecutive months can be merged; months never share dates, so putAll never
        // overwrites a day.
        if (monthCount < 1 || monthCount > 14) {
            throw new IllegalArgumentException("Widget month range");
        }
        byte[] raw;
        synchronized (WidgetAgenda.class) {
            raw = read(store(context));
        }
        Map<LocalDate, List<Entry>> combined = new HashMap<>();
        if (raw.length == 0) return combined;
        try {
            JSONArray rows = validated(raw);
            for (int offset = 0; offset < monthCount; offset++) {
                combined.putAll(occurrences(rows, firstMonth.plusMonths(offset)));
            }
        } catch (JSONException | DateTimeException e) {
            throw new IOException("Widget agenda unavailable", e);
        }
        return combined;
    }

    /**
     * Comparing full contents rather than array identity lets the cache hit on a fresh read of an
     * unchanged file.
     */
    private static synchronized JSONArray validated(byte[] raw) throws JSONException {
        if (cachedEvents != null && Arrays.equals(cachedBytes, raw)) {
            return cachedEvents;
        }
        JSONArray rows = decode(new String(raw, StandardCharsets.UTF_8));
        for (int index = 0; index < rows.length(); index++) {
            validateRule(rows.getJSONObject(index));
        }
        cachedBytes = raw;
        cachedEvents = rows;
        return rows;
    }

    private static void validateRule(JSONObject event) throws JSONException {
        new Entry(event);
        LocalDate start = LocalDate.parse(event.getString("iso"));
        JSONArray explicit = event.optJSONArray("dates");
        // A dates value that is not an array, dates combined with freq or stepDays, and freq
        // together with stepDays are all conflicts.
        if ((event.has("dates") && explicit == null)
                || (explicit != null && (event.has("freq") || event.has("stepDays")))
                || (event.has("freq") && event.has("stepDays"))) {
            throw new JSONException("Conflicting widget date rules");
        }
        if (explicit != null) {
            // An explicit list holds 1 to 4000 dates, starts with iso itself and is strictly
            // increasing; occurrences relies on this order for its binary search.
            if (explicit.length() < 1 || explicit.length() > 4000
                    || !explicit.getString(0).equals(start.toString())) {
                throw new JSONException("Invalid widget date list");
            }
            LocalDate previous = null;
            for (int index = 0; index < explicit.length(); index++) {
                LocalDate current = LocalDate.parse(explicit.getString(index));
                if (previous != null && !current.isAfter(previous)) {
                    throw new JSONException("Unordered widget dates");
                }
                previous = current;
            }
            return;
        }
        if (event.has("stepDays") || event.has("freq")) {
            // Repeating rules need an until date on or after iso, and a stepDays interval must be
            // 1 to 2562 days.
            LocalDate end = LocalDate.parse(event.getString("until"));
            if (end.isBefore(start)) throw new JSONException("Invalid rule end");
            if (event.has("stepDays")) {
                if (event.getInt("stepDays") < 1 || event.getInt("stepDays") > 2562) {
                    throw new JSONException("Invalid interval");
                }
                return;
            }
            String freq = event.getString("freq");
            // Monthly and yearly rules need a day from 1 to 31, and yearly rules also need a month
            // from 1 to 12.
            int day = event.getInt("day");
            if ((!freq.equals("monthly") && !freq.equals("yearly"))
                    || day < 1 || day > 31) {
                throw new JSONException("Invalid month rule");
            }
            if (freq.equals("yearly") && (event.getInt("month") < 1
                    || event.getInt("month") > 12)) {
                throw new JSONException("Invalid annual rule");
            }
        }
    }

    private static Map<LocalDate, List<Entry>> occurrences(
            JSONArray rows, YearMonth month) throws JSONException {
        Map<LocalDate, List<Entry>> out = new HashMap<>();
        LocalDate first = month.atDay(1);
        LocalDate last = month.atEndOfMonth();
        for (int index = 0; index < rows.length(); index++) {
            JSONObject raw = rows.getJSONObject(index);
            Entry entry = new Entry(raw);
            LocalDate start = LocalDate.parse(raw.getString("iso"));
            // An event starting after this month cannot occur in it under any rule.
            if (start.isAfter(last)) continue;
            JSONArray explicit = raw.optJSONArray("dates");
            if (explicit != null) {
                String firstIso = first.toString();
                String lastIso = last.toString();
                // Binary search finds the first listed date not before the first of the month,
                // comparing ISO strings, which sort like the dates for four-digit years. For
                // example, with 2024-01-05, 2024-02-03, 2024-02-20 and 2024-03-01 and February
                // 2024, low becomes 1, both February dates are added and the loop stops at March.
                int low = 0;
                int high = explicit.length();
                while (low < high) {
                    int middle = (low + high) >>> 1;
                    if (explicit.getString(middle).compareTo(firstIso) < 0) {
                        low = middle + 1;
                    } else {
                        high = middle;
                    }
                }
                for (int occurrence = low; occurrence < explicit.length(); occurrence++) {
                    String iso = explicit.getString(occurrence);
                    if (iso.compareTo(lastIso) > 0) break;
                    add(out, LocalDate.parse(iso), entry);
                }
            } else if (raw.has("stepDays")) {
                LocalDate until = LocalDate.parse(raw.getString("until"));
                int step = raw.getInt("stepDays");
                // The first stepped date on or after the first of the month is found by rounding
                // the day offset up to a multiple of step. For example, with start 2024-01-30,
                // step 7 and February 2024, offset 2 rounds up to 7, giving Feb 6, then 13, 20 and
                // 27, or fewer if until comes sooner.
                long offset = Math.max(0, ChronoUnit.DAYS.between(start, first));
                LocalDate date = start.plusDays(((offset + step - 1) / step) * step);
                while (!date.isAfter(last) && !date.isAfter(until)) {
                    add(out, date, entry);
                    date = date.plusDays(step);
                }
            } else if (raw.has("freq")) {
                // Yearly rules fire only in their own month.
                if ("yearly".equals(raw.getString("freq"))
                        && raw.getInt("month") != month.getMonthValue()) continue;
                int day = raw.getInt("day");
                // With clamp, a day past the month's end moves to its last day, so day 31 lands on
                // Feb 29 in 2024; without clamp, that month is skipped.
                if (raw.optBoolean("clamp")) {
                    day = Math.min(month.lengthOfMonth(), day);
                }
                if (day > month.lengthOfMonth()) continue;
                LocalDate date = month.atDay(day);
                if (!date.isBefore(start)
                        && !date.isAfter(LocalDate.parse(raw.getString("until")))) {
                    add(out, date, entry);
                }
            } else if (!start.isBefore(first)) {
                add(out, start, entry);
            }
        }
        for (List<Entry> day : out.values()) day.sort(ORDER);
        return out;
    }

    private static void add(
            Map<LocalDate, List<Entry>> out, LocalDate day, Entry entry) {
        out.computeIfAbsent(day, ignored -> new ArrayList<>()).add(entry);
    }
}
