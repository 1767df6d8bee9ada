/*
 * Parses and applies per-occurrence reminder decisions. Each decision names an event id, a day,
 * the alert time, the lead in minutes, a mode, and whether to notify now or skip. parse rejects
 * the whole input if any entry is malformed or repeats an id and day. A decision acts only on a
 * ReminderSeries whose id, time, lead and mode all match it, on a scheduled day that is already
 * due. appliesTo also requires that a timed event has not started yet, or that an all-day event's
 * day has not ended.
 */
package com.gallavex.worldcalendars;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReminderDecision {
    final String id;
    /**
     * Stored as an epoch day number.
     */
    final int day;
    final int minutes;
    final LocalTime time;
    final boolean alarm;
    final boolean notifyNow;

    private ReminderDecision(String id,int day,int minutes,LocalTime time,boolean alarm,boolean notifyNow) {
        this.id = id;
        this.day = day;
        this.minutes = minutes;
        this.time = time;
        this.alarm = alarm;
        this.notifyNow = notifyNow;
    }

    /**
     * Unlike getString, accepts only a real JSON string, so a number or boolean in a field fails
     * the parse.
     */
    private static String string(JSONObject value,String name) throws JSONException {
        Object item = value.get(name);
        if (item instanceof String) return (String) item;
        throw new JSONException("Invalid reminder decision field");
    }

    static List<ReminderDecision> parse(String json) throws JSONException {
        // Limits the size before parsing: null, or text over 65,536 characters, is rejected.
        if (json == null || json.length() > 65_536) throw new JSONException("Invalid reminder decisions");
        JSONArray array = new JSONArray(json);
        if (array.length() > ReminderSeries.MAX_GROUPS) throw new JSONException("Too many reminder decisions");
        List<ReminderDecision> decisions = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String id = string(item,"id");
            String day = string(item,"day");
            String time = string(item,"time");
            String mode = string(item,"mode");
            String action = string(item,"action");
            Object offset = item.get("minutes");
            // Requires exactly six keys, so an extra field rejects the entry. minutes must be a
            // JSON integer from 0 to MAX_LEAD, so a decimal such as 5.0 fails. seen.add returns
            // false for a repeated id/day, which makes duplicates an error.
            if (item.length() != 6 || !ReminderSeries.validId(id) || !ReminderTarget.validDay(day)
                    || !time.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]") || !(offset instanceof Integer)
                    || ((Integer) offset) < 0 || ((Integer) offset) > ReminderSeries.MAX_LEAD
                    || (!"alarm".equals(mode) && !"notification".equals(mode))
                    || (!"now".equals(action) && !"skip".equals(action))
                    || !seen.add(id + "/" + day))
                throw new JSONException("Invalid or conflicting reminder decision");
            decisions.add(new ReminderDecision(id,(int) LocalDate.parse(day).toEpochDay(),(Integer) offset,
                    LocalTime.parse(time),"alarm".equals(mode),"now".equals(action)));
        }
        return decisions;
    }

    boolean matchesDue(ReminderSeries series,long now,ZoneId zone) {
        if (series == null || !id.equals(series.id) || !time.equals(series.time)
                || minutes != series.minutes || alarm != series.alarm) return false;
        // series.days is sorted and free of duplicates, so binary search works; a negative index
        // means the day is not in the series.
        int index = Arrays.binarySearch(series.days,day);
        return index >= 0 && series.dueAt(index,zone) <= now;
    }

    boolean appliesTo(ReminderSeries series,long now,ZoneId zone) {
        if (!matchesDue(series,now,zone)) return false;
        LocalDate date = LocalDate.ofEpochDay(day);
        // All-day events stay relevant until midnight; timed ones until their start.
        return now < (series.displayTime.isEmpty()
                ? date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
                : date.atTime(time).atZone(zone).toInstant().toEpochMilli());
    }

    /**
     * True when next keeps previous's ledger key (id, alert time and lead), mode and display time,
     * and previous already had this day.
     */
    static boolean previouslyScheduled(ReminderSeries previous,ReminderSeries next,int day) {
        return previous != null && next != null && previous.ledgerKey.equals(next.ledgerKey)
                && previous.alarm == next.alarm && previous.displayTime.equals(next.displayTime)
                && Arrays.binarySearch(previous.days,day) >= 0;
    }
}
