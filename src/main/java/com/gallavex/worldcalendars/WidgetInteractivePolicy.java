/*
 * Static rules for widget options and month paging, with no Android UI types. option and the
 * clamps normalise stored settings for WidgetAppearance. page and move keep navigation between
 * January 1700 and December 2200, and weeks and weekend describe a Monday-first month grid.
 * nextTransition finds the earliest moment after a given time among listed clock times, a minute
 * past each, and the next midnight.
 */
package com.gallavex.worldcalendars;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.List;

/** Pure widget state rules; free of Android UI types. */
final class WidgetInteractivePolicy {
    /**
     * The first entry of each array is the fallback option returns, so the order matters.
     */
    static final String[] MOTIFS = {"original", "compass", "aztec", "celestial", "zodiac", "clock", "none"};
    static final String[] FOOTERS = {"today", "next", "selected", "week"};
    static final String[] WEEKENDS = {"classic", "gold", "soft", "wine"};
    static final String[] PRESETS = {"original", "wine", "gold", "indigo", "green", "slate"};

    /**
     * The match is exact and case-sensitive, and null never matches.
     */
    static String option(String requested, String[] choices) {
        for (String choice : choices) if (choice.equals(requested)) return choice;
        return choices[0];
    }

    static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    static int intensity(int requested) { return clamp(requested, 0, 100); }
    static int typeScale(int requested) { return clamp(requested, 90, 110); }

    /** Keeps the page between January 1700 and December 2200. */
    static YearMonth page(YearMonth requested) {
        YearMonth earliest = YearMonth.of(1700, 1);
        YearMonth latest = YearMonth.of(2200, 12);
        if (requested.isBefore(earliest)) return earliest;
        if (requested.isAfter(latest)) return latest;
        return requested;
    }

    static YearMonth move(YearMonth month, boolean year, int direction) {
        // For example, moving one month forward from December 2200 gives January 2201, which is
        // clamped back to December 2200.
        return page(year ? month.plusYears(direction) : month.plusMonths(direction));
    }

    /**
     * leading counts blank cells before day 1 when Monday is column 0. February 2021 starts on a
     * Monday with 28 days: (0 + 28 + 6) / 7 = 4. A 31-day month starting on Sunday gives (6 + 31 +
     * 6) / 7 = 6.
     */
    static int weeks(YearMonth month) {
        int leading = month.atDay(1).getDayOfWeek().getValue() - 1;
        return (leading + month.lengthOfMonth() + 6) / 7;
    }

    static boolean weekend(LocalDate date) {
        int day = date.getDayOfWeek().getValue();
        // ISO numbering: 6 is Saturday and 7 is Sunday.
        return day == 6 || day == 7;
    }

    /** Whether the widget is large enough, in pixels, to show miniature dates. */
    static boolean miniatureDates(int width, int height, float density) {
        // A density below 1 counts as 1. At density 2.75 the widget needs at least 825 × 1155 px.
        float scale = Math.max(1f, density);
        return width >= Math.ceil(300f * scale) && height >= Math.ceil(420f * scale);
    }

    /**
     * Starts from the next midnight and keeps the earliest candidate strictly after current. At
     * 10:15 with clock "10:15", the time itself is not after current, so 10:16 is returned; an
     * empty list yields midnight.
     */
    static LocalDateTime nextTransition(LocalDateTime current, List<String> clocks) {
        LocalDateTime best = current.toLocalDate().plusDays(1).atStartOfDay();
        for (String clock : clocks) {
            try {
                if (clock == null || clock.isEmpty()) continue;
                LocalDateTime candidate = current.toLocalDate().atTime(LocalTime.parse(clock));
                for (LocalDateTime moment : new LocalDateTime[] {candidate, candidate.plusMinutes(1)}) {
                    if (moment.isAfter(current) && moment.isBefore(best)) best = moment;
                }
            } catch (DateTimeException ignored) {
                // Unparseable times are skipped; the day boundary remains the fallback.
            }
        }
        return best;
    }
}
