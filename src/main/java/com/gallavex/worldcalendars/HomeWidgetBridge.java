/*
 * Validates intents aimed at the two widget entry components by checking their component, action,
 * data URI and day, along with an optional JSON form. It keeps the resulting navigation target
 * (day, add flag, draft) until take() serializes it once. A separate checkpoint holds the
 * composer's latest valid draft; save and restore carry either the pending draft or that
 * checkpoint through a Bundle. Instance methods are synchronized on the bridge, and saveAgenda
 * publishes on one background thread.
 */
package com.gallavex.worldcalendars;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Validates home-widget intents and holds the pending day and form until taken. */
final class HomeWidgetBridge {
    static final String FORM_EXTRA = "world.widget.form";
    // Upper bound for a form, both in characters and in UTF-8 bytes.
    private static final int MAX_DRAFT_BYTES = 131072;
    private static final String PENDING = "home.widget.pending";
    /**
     * With one thread, publishes run one at a time in submission order.
     */
    private static final ExecutorService SNAPSHOTS = Executors.newSingleThreadExecutor();
    private String day;
    private boolean add;
    private JSONObject draft;
    private JSONObject checkpoint;

    private static boolean civilDay(String value) {
        // The fixed-width digit pattern makes the string comparison a valid range check. Parsing
        // and comparing the result rejects impossible dates such as day 30 of February, because
        // strict ISO parsing throws.
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
        if (value.compareTo("1700-01-01") < 0 || value.compareTo("2200-12-31") > 0) return false;
        try { return value.equals(LocalDate.parse(value).toString()); }
        catch (DateTimeException e) { return false; }
    }

    static JSONObject form(String text) {
        // The cheaper character count runs before encoding. UTF-8 can need more bytes than
        // characters, so 50000 three-byte characters (150000 bytes) still fail.
        if (text == null || text.isEmpty() || text.length() > MAX_DRAFT_BYTES
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_DRAFT_BYTES) return null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            // A nextClean() result of 0 means the input ended, so trailing text after the object,
            // as in "{}x", is rejected.
            if (!(value instanceof JSONObject) || tokener.nextClean() != 0) return null;
            JSONObject object = (JSONObject) value;
            if (!(object.opt("day") instanceof String)
                    || !civilDay(object.getString("day"))) return null;
            String mode = object.optString("mode");
            if (!"list".equals(mode) && !"add".equals(mode) && !"edit".equals(mode)) return null;
            if (!(object.opt("dirty") instanceof Boolean)) return null;
            // Edit mode needs an id matching the pattern and a base object carrying the same id;
            // list and add modes need both fields absent or null.
            if ("edit".equals(mode)) {
                Object id = object.opt("id");
                JSONObject base = object.optJSONObject("base");
                if (!(id instanceof String)
                        || !((String) id).matches("[a-zA-Z0-9:_-]{1,160}")
                        || base == null || !id.equals(base.opt("id"))) return null;
            } else if (!object.isNull("id") || !object.isNull("base")) return null;
            JSONObject fields = object.optJSONObject("fields");
            // fields must be an object with at most 24 entries, each key at most 64 characters and
            // each value a string; an empty object passes.
            if (fields == null || fields.length() > 24) return null;
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.length() > 64 || !(fields.get(key) instanceof String)) return null;
            }
            return object;
        } catch (JSONException e) { return null; }
    }

    synchronized boolean accept(Context context, Intent intent) {
        if (intent == null) return false;
        String packageName = context.getPackageName();
        ComponentName target = intent.getComponent();
        // Only the WidgetFullEntry and WidgetEntry components of this package are accepted.
        boolean full = new ComponentName(packageName, packageName + ".WidgetFullEntry").equals(target);
        if (!full && !new ComponentName(packageName, packageName + ".WidgetEntry").equals(target)) {
            return false;
        }
        String value = intent.getStringExtra("world.widget.day");
        if (!civilDay(value)) return false;
        String expectedAction = full ? packageName + ".WIDGET_FULL" : packageName + ".WIDGET_OPEN_DAY";
        String add = packageName + ".WIDGET_ADD";
        String action = intent.getAction();
        if (full) {
            if (!expectedAction.equals(action)
                    || !("worldcalendars-widget://full/" + value).equals(intent.getDataString())) return false;
            JSONObject pending = form(intent.getStringExtra(FORM_EXTRA));
            if (pending == null || !value.equals(pending.optString("day"))) return false;
            queue(pending);
            return true;
        }
        boolean additive = add.equals(action);
        if (!additive && !expectedAction.equals(action)) return false;
        // The plain entry accepts WIDGET_OPEN_DAY with a day/ URI, or WIDGET_ADD with an add/ URI.
        String expectedData = "worldcalendars-widget://"
                + (additive ? "add/" : "day/") + value;
        if (!expectedData.equals(intent.getDataString())) return false;
        // Clears any earlier draft so that it is not attached to a plain day open; the checkpoint
        // is kept.
        day = value; this.add = additive; draft = null;
        return true;
    }

    // Makes a validated form the pending navigation target.
    private void queue(JSONObject value) {
        day = value.optString("day");
        // Edit mode also counts as add, so only list mode opens without the composer.
        add = !"list".equals(value.optString("mode"));
        draft = value;
    }

    synchronized boolean pending() { return day != null; }

    synchronized String take() {
        if (day == null) return "";
        // Needs no escaping, because day passed civilDay and draft is emitted as JSON. Clearing
        // day makes a second call return "".
        String value = "{\"day\":\"" + day + "\",\"add\":" + add
                + (draft == null ? "" : ",\"draft\":" + draft) + "}";
        day = null;
        draft = null;
        return value;
    }

    /** Remembers the composer's latest legal draft without changing navigation. */
    synchronized boolean storeDraft(String text) {
        // Null or empty text clears the checkpoint and succeeds; invalid text returns false and
        // keeps the previous checkpoint.
        if (text == null || text.isEmpty()) {
            checkpoint = null;
            return true;
        }
        JSONObject value = form(text);
        if (value == null) return false;
        checkpoint = value;
        return true;
    }

    synchronized void save(Bundle out) {
        out.putString(PENDING, day);
        out.putBoolean(PENDING + ".add", add);
        // Saves the checkpoint when nothing is pending, otherwise the pending draft; the flag
        // records whether the saved form was the checkpoint.
        JSONObject retained = day == null ? checkpoint : draft;
        out.putString(PENDING + ".form", retained == null ? null : retained.toString());
        out.putBoolean(PENDING + ".checkpoint", retained != null && retained == checkpoint);
    }

    synchronized void restore(Bundle saved) {
        String restored = saved.getString(PENDING);
        // A saved day that fails civilDay is dropped.
        day = civilDay(restored) ? restored : null;
        add = saved.getBoolean(PENDING + ".add");
        JSONObject pending = form(saved.getString(PENDING + ".form"));
        // The form is kept only if no day was restored or the days match; queue then makes it the
        // pending target, even when it was saved as a checkpoint.
        if (pending != null
                && (day == null || day.equals(pending.optString("day")))) {
            queue(pending);
            if (saved.getBoolean(PENDING + ".checkpoint")) checkpoint = pending;
        }
    }

    /**
     * reflect runs on the executor thread, not the caller's thread, whenever publish returns false
     * or throws a RuntimeException.
     */
    static void saveAgenda(Context context, String day, boolean finish,
            Runnable reflect) {
        // Publishes off the caller's thread; runs the fallback when publishing fails.
        SNAPSHOTS.execute(() -> {
            try {
                if (WidgetAgenda.publish(context, day, finish)) return;
            } catch (RuntimeException ignored) { }
            reflect.run();
        });
    }
}
