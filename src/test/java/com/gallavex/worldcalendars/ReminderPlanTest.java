/*
 * Checks ReminderStore.parse on JSON arrays of reminder groups, and the timing methods of the
 * ReminderSeries it returns. The group helper builds one group whose date list is out of order and
 * repeats a day, so every test starts from the same three dates. Parsing must sort and deduplicate
 * the days and must refuse two groups with one id, a quoted minutes value, an unknown alert mode
 * and a 73-character title. dueAt and firstAtOrAfter are checked against wall-clock time in one
 * fixed zone.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;

public class ReminderPlanTest {
    private static final ZoneId ZONE = ZoneId.of("Europe/Lisbon");

    /**
     * The extra text is spliced in just before the closing brace, so it must be empty or begin
     * with a comma. minutes is inserted raw, which lets a caller pass a quoted string to test type
     * checking.
     */
    private static String group(String id, String minutes, String extra) {
        return "{\"id\":\"" + id + "\",\"title\":\"Dentist\",\"time\":\"10:15\",\"minutes\":" + minutes
                + ",\"dates\":[\"2027-03-02\",\"2027-03-01\",\"2027-03-02\"]" + extra + "}";
    }

    @Test public void parsesGroupsSortedWithoutRepeatedDays() throws JSONException {
        List<ReminderSeries> plan = ReminderStore.parse("[" + group("a", "30",
                ",\"alertMode\":\"alarm\",\"displayTime\":\"10:15\",\"color\":\"teal\"") + "]");
        ReminderSeries series = plan.get(0);
        assertTrue(series.alarm);
        assertEquals(2, series.days.length);
        // days holds epoch-day numbers, so after sorting, the first entry is the earlier of the
        // two distinct dates.
        assertEquals(LocalDate.of(2027, 3, 1).toEpochDay(), series.days[0]);
    }

    @Test public void refusesMalformedPlans() {
        assertThrows(JSONException.class, () -> ReminderStore.parse("[" + group("a", "30", "") + ","
                + group("a", "5", "") + "]"));
        assertThrows(JSONException.class, () -> ReminderStore.parse("[" + group("a", "\"30\"", "") + "]"));
        assertThrows(JSONException.class, () -> ReminderStore.parse("[" + group("a", "30",
                ",\"alertMode\":\"siren\"") + "]"));
        String longTitle = "[" + group("a", "30", "").replace("Dentist", "x".repeat(73)) + "]";
        assertThrows(IllegalArgumentException.class, () -> ReminderStore.parse(longTitle));
    }

    @Test public void leadTimeCrossesDaysOnTheLocalClock() throws JSONException {
        ReminderSeries series = ReminderStore.parse("[" + group("a", "1500", "") + "]").get(0);
        // 1500 minutes is 25 hours: 10:15 on the first day minus 25 hours gives 09:15 on the day
        // before, read on the Lisbon clock.
        long due = series.dueAt(0, ZONE);
        assertEquals(ZonedDateTime.of(2027, 2, 28, 9, 15, 0, 0, ZONE).toInstant().toEpochMilli(), due);
        // One millisecond past the first due time gives index 1. A time of 0 with a day floor
        // equal to days[0] also gives 1. Passing the second due time gives 2, which equals
        // days.length.
        assertEquals(1, series.firstAtOrAfter(due + 1, Integer.MIN_VALUE, ZONE));
        assertEquals(1, series.firstAtOrAfter(0, series.days[0], ZONE));
        assertEquals(2, series.firstAtOrAfter(series.dueAt(1, ZONE) + 1, Integer.MIN_VALUE, ZONE));
    }
}
