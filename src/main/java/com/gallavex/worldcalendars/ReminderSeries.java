/*
 * Describes one event's reminder: alert time, lead in minutes, a sorted list of unique epoch days,
 * mode, display time and color, all checked in the main constructor. dueAt turns a day index into
 * the epoch-millisecond moment to fire. firstAtOrAfter binary-searches for the next occurrence
 * still to come. The shorter constructors fill in defaults.
 */
package com.gallavex.worldcalendars;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;

final class ReminderSeries {
    static final int MAX_GROUPS = 100;
    static final int MAX_DATES = 2000;
    static final int MAX_LEAD = 525_600;
    static final int FIRST_DAY = (int) LocalDate.of(1700,1,1).toEpochDay();
    static final int LAST_DAY = (int) LocalDate.of(2200,12,31).toEpochDay();

    final String id;
    final String title;
    final LocalTime time;
    final int minutes;
    final String ledgerKey;
    final int[] days;
    final boolean alarm;
    final String displayTime;
    final String color;

    ReminderSeries(String id,String title,String time,int minutes,int[] days) {
        this(id,title,time,minutes,days,false);
    }

    ReminderSeries(String id,String title,String time,int minutes,int[] days,boolean alarm) {
        this(id,title,time,minutes,days,alarm,legacyDisplayTime(time),"");
    }

    /**
     * An alert at 09:00 maps to an empty display time, which appliesTo treats as an all-day event.
     */
    static String legacyDisplayTime(String alertTime) {
        return "09:00".equals(alertTime) ? "" : alertTime;
    }

    static boolean validId(String id) {
        return id != null && id.matches("[A-Za-z0-9:_-]{1,160}");
    }

    static int colorValue(String color) {
        // A hex color such as #1A2B3C becomes 0xFF1A2B3C, with alpha forced to opaque. Otherwise a
        // fixed set of names is looked up, and 0 means the color is unknown.
        if (color != null && color.matches("#[0-9A-Fa-f]{6}"))
            return (int) (Long.parseLong(color.substring(1),16) | 0xFF000000L);
        return switch (color) {
            case "red" -> 0xFFB72937;
            case "orange" -> 0xFFC45B0B;
            case "gold" -> 0xFF856000;
            case "green" -> 0xFF29714B;
            case "teal" -> 0xFF007A78;
            case "blue" -> 0xFF246D9B;
            case "indigo" -> 0xFF47489E;
            case "violet" -> 0xFF754298;
            case "pink" -> 0xFFBC3F84;
            case "wine" -> 0xFF913659;
            case "slate" -> 0xFF566C7E;
            case "yellow" -> 0xFFF2CF39;
            default -> 0;
        };
    }

    ReminderSeries(String id,String title,String alertTime,int minutes,int[] days,boolean alarm,
                   String displayTime,String color) {
        this.alarm = alarm;
        if (!validId(id) || title.isEmpty() || title.length() > 72
                || !alertTime.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]")
                || minutes < 0 || minutes > MAX_LEAD || days.length > MAX_DATES)
            throw new IllegalArgumentException("Invalid reminder group");
        // The display time must equal the alert time, or be empty with a 09:00 alert. The color
        // must be empty or one that colorValue knows.
        if (!(alertTime.equals(displayTime) || (displayTime.isEmpty() && "09:00".equals(alertTime)))
                || !(color.isEmpty() || colorValue(color) != 0))
            throw new IllegalArgumentException("Invalid event presentation");
        this.displayTime = displayTime;
        this.color = color;
        this.id = id;
        this.title = title;
        time = LocalTime.parse(alertTime);
        this.minutes = minutes;
        ledgerKey = "event/" + id + "/" + alertTime + "/" + minutes;
        // Sort in place and compact away duplicate days.
        Arrays.sort(days);
        int kept = 0;
        for (int day : days) {
            // A day out of range throws even if part of the array is already compacted; the
            // caller's array is sorted in place either way.
            if (day < FIRST_DAY || day > LAST_DAY) throw new IllegalArgumentException("Invalid reminder date");
            if (kept == 0 || days[kept - 1] != day) days[kept++] = day;
        }
        this.days = Arrays.copyOf(days,kept);
    }

    long dueAt(int dayIndex,ZoneId zone) {
        // For example, minutes 1500 gives daysBack 1 and withinDay 60, so the reminder fires one
        // hour before the alert time on the previous day. Whole days move on the local date, which
        // keeps the wall-clock time across offset changes; the remainder is subtracted as exact
        // seconds.
        int daysBack = minutes / 1_440;
        int withinDay = minutes % 1_440;
        return LocalDate.ofEpochDay(days[dayIndex]).minusDays(daysBack).atTime(time)
                .atZone(zone).toInstant().minusSeconds(withinDay * 60L).toEpochMilli();
    }

    /**
     * Returns the index of the first day after exclusiveLastDay whose due time is not before now,
     * or days.length if there is none. This relies on days being sorted and dueAt rising with the
     * index, so the condition switches from false to true only once.
     */
    int firstAtOrAfter(long now,int exclusiveLastDay,ZoneId zone) {
        int low = 0;
        int high = days.length;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (days[middle] > exclusiveLastDay && dueAt(middle,zone) >= now) high = middle;
            else low = middle + 1;
        }
        return low;
    }
}
