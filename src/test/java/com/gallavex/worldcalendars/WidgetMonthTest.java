/*
 * Unit-tests WidgetInteractivePolicy's month paging, Monday-first week layout and redraw timing as
 * plain Java.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.Arrays;

import org.junit.Test;

public class WidgetMonthTest {
    @Test public void pagingStaysWithinTheCalendarRange() {
        // Per these cases, a false flag steps by month and a true flag steps by year, in the given
        // direction.
        assertEquals(YearMonth.of(2027, 1), WidgetInteractivePolicy.move(YearMonth.of(2026, 12), false, 1));
        assertEquals(YearMonth.of(2025, 12), WidgetInteractivePolicy.move(YearMonth.of(2026, 12), true, -1));
        // Paging is clamped at the range ends. A year step past the last year lands on that year's
        // December, and a month step before the first month stays put.
        assertEquals(YearMonth.of(2200, 12), WidgetInteractivePolicy.move(YearMonth.of(2200, 6), true, 1));
        assertEquals(YearMonth.of(1700, 1), WidgetInteractivePolicy.move(YearMonth.of(1700, 1), false, -1));
    }

    @Test public void weeksStartOnMonday() {
        // A 31-day month starting on a Sunday needs six Monday-first rows. A 28-day February
        // starting on a Monday fills exactly four. A 31-day month starting on a Tuesday needs
        // five.
        assertEquals(6, WidgetInteractivePolicy.weeks(YearMonth.of(2026, 3)));
        assertEquals(4, WidgetInteractivePolicy.weeks(YearMonth.of(2027, 2)));
        assertEquals(5, WidgetInteractivePolicy.weeks(YearMonth.of(2026, 12)));
        assertTrue(WidgetInteractivePolicy.weekend(LocalDate.of(2026, 12, 19)));
        assertFalse(WidgetInteractivePolicy.weekend(LocalDate.of(2026, 12, 18)));
    }

    @Test public void redrawsAtTheNextClockOrMidnight() {
        LocalDateTime now = LocalDateTime.of(2026, 12, 16, 10, 30);
        // A listed time equal to now puts the next redraw one minute later, and the unparsable
        // entry causes no failure. With only an earlier time that day, the next transition is the
        // following midnight.
        assertEquals(now.plusMinutes(1), WidgetInteractivePolicy.nextTransition(now, Arrays.asList("10:30", "bad")));
        assertEquals(LocalDateTime.of(2026, 12, 17, 0, 0), WidgetInteractivePolicy.nextTransition(now, Arrays.asList("09:00")));
    }
}
