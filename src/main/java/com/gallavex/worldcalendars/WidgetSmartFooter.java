/*
 * Collects the agenda rows the widget footer shows for the appearance's footerMode. "next" scans
 * up to 366 days from today and stops at the first upcoming entry. "week" gathers up to 100
 * entries over seven days from today. "today" and "selected" read one day's list. Any IOException
 * or RuntimeException, including a bad entry time, yields an empty result with available false, so
 * callers can tell a failed read from an empty day.
 */
package com.gallavex.worldcalendars;

import android.content.Context;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Builds the widget footer's entries for the chosen footer mode. */
final class WidgetSmartFooter {
    /**
     * Each entry keeps its own day, because the "next" and "week" modes span several days.
     */
    static final class Dated {
        final LocalDate date;
        final WidgetAgenda.Entry entry;
        Dated(LocalDate date, WidgetAgenda.Entry entry) { this.date = date; this.entry = entry; }
    }

    final String mode;
    /**
     * For "next" this is the day of the entry found; otherwise it is the first day read.
     */
    final LocalDate date;
    final List<Dated> entries;
    final boolean available;

    private WidgetSmartFooter(LocalDate date, List<Dated> entries, boolean available, String mode) {
        this.date = date;
        this.entries = entries;
        this.available = available;
        this.mode = mode;
    }

    static WidgetSmartFooter read(Context context, WidgetAppearance appearance,
                                  LocalDate today, LocalDate selected) {
        String mode = appearance.footerMode;
        // "selected" starts at the selected day and every other mode starts at today.
        LocalDate first = "selected".equals(mode) ? selected : today;
        List<Dated> entries = new ArrayList<>();
        LocalTime now = LocalTime.now();
        int horizon = "next".equals(mode) ? 366 : 7;
        try {
            if ("next".equals(mode) || "week".equals(mode)) {
                LocalDate end = today.plusDays(horizon - 1);
                // Counting from today's month, 13 months span the 366-day horizon and 2 months
                // span the 7-day one.
                Map<LocalDate, List<WidgetAgenda.Entry>> months = WidgetAgenda.months(context,
                        YearMonth.from(today), "next".equals(mode) ? 13 : 2);
                for (LocalDate day = today; !day.isAfter(end); day = day.plusDays(1)) {
                    List<WidgetAgenda.Entry> source = months.getOrDefault(day, Collections.emptyList());
                    for (WidgetAgenda.Entry entry : source) {
                        // Only timed entries on today earlier than now count as passed. A time
                        // LocalTime.parse rejects throws, and the whole footer becomes
                        // unavailable.
                        boolean passed = day.equals(today) && !entry.time.isEmpty()
                                && LocalTime.parse(entry.time).isBefore(now);
                        // "next" always skips passed entries; "week" skips them only when
                        // showEarlier is off.
                        if (passed && ("next".equals(mode) || !appearance.showEarlier)) continue;
                        entries.add(new Dated(day, entry));
                        // The first kept entry ends the "next" scan, with date set to that entry's
                        // day.
                        if ("next".equals(mode)) return new WidgetSmartFooter(day, entries, true, mode);
                        if (entries.size() >= 100) return new WidgetSmartFooter(first, entries, true, mode);
                    }
                }
            } else {
                // Passed entries are hidden only when the day read is today and showEarlier is
                // off, so any other selected day shows all its entries.
                List<WidgetAgenda.Entry> source = WidgetAgenda.month(context,
                        YearMonth.from(first)).getOrDefault(first, Collections.emptyList());
                for (WidgetAgenda.Entry entry : source) {
                    boolean passed = first.equals(today) && !appearance.showEarlier
                            && !entry.time.isEmpty() && LocalTime.parse(entry.time).isBefore(now);
                    if (!passed) entries.add(new Dated(first, entry));
                }
            }
            // An empty list here is still available, meaning the day had no entries.
            return new WidgetSmartFooter(first, entries, true, mode);
        } catch (IOException | RuntimeException ignored) {
            // Agenda data could not be read; the footer is marked unavailable.
            return new WidgetSmartFooter(first, Collections.emptyList(), false, mode);
        }
    }
}
