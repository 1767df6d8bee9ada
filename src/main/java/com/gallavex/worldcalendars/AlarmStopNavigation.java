/*
 * Stops a ringing agenda alarm session and then opens the main activity on the events that were
 * alerting. The intent built by stopIntent() launches this activity, which has no UI: onCreate
 * checks that the intent matches stopIntent's form, calls stopAndOpen, and finishes. stopAndOpen
 * snapshots the session's alerts, silences them, stores the qualifying event ids and days as a
 * JSON record with a random token in private preferences, then starts MainActivity. pending()
 * hands out that record only while the device is unlocked and interactive, and acknowledge(token)
 * removes it.
 */
package com.gallavex.worldcalendars;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.WindowManager;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AlarmStopNavigation extends LocalizedActivity {
    private static final String STOP = "com.gallavex.worldcalendars.STOP_AND_OPEN";
    private static final String OPEN = "com.gallavex.worldcalendars.OPEN_STOPPED_EVENT";
    private static final String PENDING = "occurrences";

    /**
     * The session goes both into the data URI and into an extra; distinct data makes intents for
     * different sessions unequal under Intent.filterEquals, and onCreate checks that the two
     * agree.
     */
    static Intent stopIntent(Context context, String session) {
        return new Intent(context, AlarmStopNavigation.class)
                .setAction(STOP)
                .setData(new Uri.Builder()
                        .scheme("worldcalendars")
                        .authority("stop-and-open")
                        .appendPath(session)
                        .build())
                .putExtra("session", session)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Lets the activity run over the keyguard while blocking screenshots of it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_SECURE);
        Intent intent = getIntent();
        String session = intent.getStringExtra("session");
        if (saved == null
                && STOP.equals(intent.getAction())
                && session != null && !session.isEmpty()
                && stopIntent(this, session).getData().equals(intent.getData())) {
            stopAndOpen(this, session);
        }
        // Finishes whether or not the intent qualified.
        finish();
    }

    static void stopAndOpen(Context context, String session) {
        List<AgendaAlarmService.Alert> stopped =
                AgendaAlarmService.snapshotForStop(session);
        // An empty snapshot returns before the try block, so stop() is not called from here
        // either.
        if (stopped.isEmpty()) return;
        AgendaAlarmService.quietForStop(session);
        try {
            JSONArray events = new JSONArray();
            for (AgendaAlarmService.Alert alert : stopped) {
                // Test alerts and alerts whose id or day fail validation are left out of the
                // destination.
                if (!alert.test && ReminderSeries.validId(alert.id)
                        && ReminderTarget.validDay(alert.day)) {
                    events.put(new JSONObject()
                            .put("id", alert.id).put("day", alert.day));
                }
            }
            // With no qualifying event nothing is stored or opened, but the finally block still
            // stops the session.
            if (events.length() == 0) return;
            // The random token lets acknowledge() tell this record from a newer one that may have
            // overwritten it.
            JSONObject record = new JSONObject()
                    .put("token", UUID.randomUUID().toString())
                    .put("events", events);
            // Written before startActivity so the destination survives if the launch fails.
            preferences(context).edit().putString(PENDING,
                    record.toString()).apply();
            context.startActivity(new Intent(context, MainActivity.class)
                    .setAction(OPEN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            // The destination stays stored for the next launch.
        } catch (JSONException impossible) {
            // put() with these string keys and string or int values does not throw, so this is
            // rethrown unchecked.
            throw new IllegalStateException(impossible);
        } finally {
            // Runs for every path once the try block is entered, including the early return and
            // caught launch failures.
            AgendaAlarmService.stop(context, session);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("alarm_stop_destination", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" instead of the record while the keyguard is locked, the screen is not
     * interactive, or either service is unavailable.
     */
    static String pending(Context context) {
        KeyguardManager keyguard = context.getSystemService(KeyguardManager.class);
        PowerManager power = context.getSystemService(PowerManager.class);
        if (keyguard == null || power == null
                || keyguard.isKeyguardLocked()
                || !power.isInteractive()) return "";
        return preferences(context).getString(PENDING, "");
    }

    /**
     * Ignores lock state, so this can be true while pending() still returns "".
     */
    static boolean hasPending(Context context) {
        return preferences(context).contains(PENDING);
    }

    /**
     * A null token or nothing stored leaves the record; a matching token removes it, and a record
     * that cannot be parsed is removed regardless.
     */
    static void acknowledge(Context context, String token) {
        SharedPreferences preferences = preferences(context);
        String stored = preferences.getString(PENDING, "");
        if (stored.isEmpty() || token == null) return;
        try {
            if (token.equals(new JSONObject(stored).optString("token")))
                preferences.edit().remove(PENDING).apply();
        } catch (JSONException malformed) {
            preferences.edit().remove(PENDING).apply();
        }
    }
}
