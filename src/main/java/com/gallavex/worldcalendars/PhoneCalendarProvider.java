/*
 * Lists the phone calendars this app may write to through the Android calendar provider, remembers
 * one chosen calendar, and keeps at most one app-owned event per content hash in it. Each write
 * first builds a guard that re-checks the bound calendar's id, account, type and name, then finds
 * the owned event by its UID or app URI. The assertions and the write go to the provider together
 * in one applyBatch. eventValues turns an agenda JSON object into event columns. bind must run
 * before upsert or remove, or the guard throws.
 */
package com.gallavex.worldcalendars;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Writes agenda events into a bound phone calendar, matched by a stable identity. */
final class PhoneCalendarProvider {
    /**
     * Calendars that are visible, synced and not deleted, with access level of at least 500
     * (contributor), the lowest level that may write events.
     */
    private static final String ELIGIBLE =
            "visible=1 AND sync_events=1 AND deleted=0 AND "
                    + "calendar_access_level>=500";
    /**
     * Matches only top-level events, not exception instances, in one calendar that carry this
     * app's UID or app URI. The placeholder order is calendar id, UID, URI, as returned by
     * identity.
     */
    private static final String OWNED =
            "calendar_id=? AND deleted=0 AND original_id IS NULL AND "
                    + "original_sync_id IS NULL AND (uid2445=? OR "
                    + "customAppUri=?)";
    /**
     * calendars() reads these columns by position, so the order matters.
     */
    private static final String[] CALENDAR_COLUMNS = {
            Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME,
            Calendars.ACCOUNT_TYPE, Calendars.NAME
    };
    /**
     * Index 0 must stay _ID. matches() compares indexes 1 and up against ContentValues keyed by
     * these same column names.
     */
    private static final String[] EVENT_COLUMNS = {
            Events._ID, Events.TITLE, Events.ALL_DAY, Events.EVENT_TIMEZONE,
            Events.DTSTART, Events.DTEND, Events.DURATION, Events.RRULE,
            Events.RDATE
    };
    /**
     * UTC date-time text for RDATE and UNTIL values.
     */
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss'Z'", Locale.ROOT)
                    .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter CIVIL_DAY =
            DateTimeFormatter.ofPattern("uuuuMMdd", Locale.ROOT);

    private final ContentResolver resolver;
    /**
     * Snapshot stored by bind. It is null until bind runs, and guarded rejects writes while it is
     * null.
     */
    private JSONObject boundCalendar;

    PhoneCalendarProvider(Context context) {
        resolver = context.getContentResolver();
    }

    /**
     * Sorted by display name ignoring case, then account, then id. Null text columns become "", so
     * bind's getString calls succeed and an unnamed calendar gets key "".
     */
    JSONArray calendars() throws JSONException {
        JSONArray result = new JSONArray();
        try (Cursor cursor = query(Calendars.CONTENT_URI, CALENDAR_COLUMNS,
                ELIGIBLE, null,
                Calendars.CALENDAR_DISPLAY_NAME + " COLLATE NOCASE,"
                        + Calendars.ACCOUNT_NAME + "," + Calendars._ID)) {
            while (cursor.moveToNext()) {
                result.put(new JSONObject()
                        .put("id", cursor.getString(0))
                        .put("name", text(cursor, 1))
                        .put("account", text(cursor, 2))
                        .put("type", text(cursor, 3))
                        .put("key", text(cursor, 4)));
            }
        }
        return result;
    }

    /**
     * Replaces any earlier binding and copies only the four fields the guard needs. A missing
     * field throws JSONException and keeps the old binding.
     */
    void bind(JSONObject eligible) throws JSONException {
        boundCalendar = new JSONObject()
                .put("id", eligible.getString("id"))
                .put("account", eligible.getString("account"))
                .put("type", eligible.getString("type"))
                .put("key", eligible.getString("key"));
    }

    private Cursor query(Uri uri, String[] columns, String where,
            String[] args, String sort) {
        Cursor cursor = resolver.query(uri, columns, where, args, sort);
        // Turns a null cursor into an exception, so callers can use try-with-resources without
        // null checks.
        if (cursor == null) throw new IllegalStateException("Phone calendar unavailable");
        return cursor;
    }

    private static String text(Cursor cursor, int index) {
        return cursor.isNull(index) ? "" : cursor.getString(index);
    }

    private ArrayList<ContentProviderOperation> guarded(long calendarId)
            throws JSONException {
        // A calendar id other than the bound one means the selection changed since bind.
        if (boundCalendar == null
                || !Long.toString(calendarId).equals(boundCalendar.getString("id"))) {
            throw new IllegalStateException("Phone calendar selection changed");
        }
        String key = boundCalendar.getString("key");
        // Re-checks eligibility and identity at write time. An empty key matches a NAME that is
        // null or empty, mirroring the "" that calendars() stores for null.
        String where = ELIGIBLE + " AND " + Calendars._ID + "=? AND "
                + Calendars.ACCOUNT_NAME + "=? AND " + Calendars.ACCOUNT_TYPE + "=? AND "
                + (key.isEmpty() ? "(" + Calendars.NAME + " IS NULL OR "
                + Calendars.NAME + "='')" : Calendars.NAME + "=?");
        String[] args = key.isEmpty()
                ? new String[] {Long.toString(calendarId),
                        boundCalendar.getString("account"), boundCalendar.getString("type")}
                : new String[] {Long.toString(calendarId),
                        boundCalendar.getString("account"),
                        boundCalendar.getString("type"), key};
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // This assertion comes first in every batch, so the batch stops if the calendar no longer
        // matches exactly one row.
        operations.add(assertCount(Calendars.CONTENT_URI, where, args, 1));
        return operations;
    }

    private static ContentProviderOperation assertCount(Uri uri, String where,
            String[] args, int count) {
        return ContentProviderOperation.newAssertQuery(uri)
                .withSelection(where, args).withExpectedCount(count).build();
    }

    private static String[] identity(long calendarId, String contentHash) {
        // Calendar ids start at 1, and the hash must be exactly 64 lowercase hex characters.
        if (calendarId < 1 || !contentHash.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid calendar identity");
        }
        return new String[] {
                Long.toString(calendarId), contentHash + "@worldcalendars.gallavex",
                "worldcalendars:agenda/" + contentHash
        };
    }

    /** Inserts or updates the linked event and returns its row id. */
    long upsert(long calendarId, String contentHash, JSONObject event, long expectedId)
            throws Exception {
        String[] keys = identity(calendarId, contentHash);
        ArrayList<ContentProviderOperation> operations = guarded(calendarId);
        ContentValues values = eventValues(event, ZoneId.systemDefault());
        long eventId;
        boolean matches = false;
        // Duplicates are refused rather than guessing which row to keep.
        try (Cursor cursor = query(Events.CONTENT_URI, EVENT_COLUMNS, OWNED, keys, null)) {
            if (cursor.moveToFirst()) {
                eventId = cursor.getLong(0);
                if (cursor.getCount() != 1) {
                    throw new IllegalStateException("Multiple linked phone events");
                }
                matches = matches(cursor, values);
            } else {
                eventId = -1;
            }
        }
        // Compares stored columns with the desired values to skip writes that would change
        // nothing.
        if (matches) return eventId; // Already up to date; nothing to write.
        if (eventId > 0) {
            Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
            // Asserts that the row found above is still owned, so an update never lands on a row
            // that changed identity meanwhile.
            operations.add(assertCount(Events.CONTENT_URI, OWNED + " AND " + Events._ID
                    + "=?", withId(keys, eventId), 1));
            operations.add(ContentProviderOperation.newUpdate(eventUri)
                    .withValues(values).withExpectedCount(1).build());
            resolver.applyBatch(CalendarContract.AUTHORITY, operations);
            return eventId;
        }
        // No owned row was found. If a remembered previous id still exists undeleted, it has lost
        // its UID and URI, so the method throws instead of inserting a duplicate.
        ensurePreviousGone(expectedId);
        // Asserts zero owned rows inside the batch, guarding against an insert by another writer
        // since the query.
        operations.add(assertCount(Events.CONTENT_URI, OWNED, keys, 0));
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.UID_2445, keys[1]);
        values.put(Events.CUSTOM_APP_URI, keys[2]);
        // The guard assertion and the zero-count assertion come first, so the insert result sits
        // at index 2.
        int insertPosition = operations.size();
        operations.add(ContentProviderOperation
                .newInsert(Events.CONTENT_URI).withValues(values).build());
        // Confirms the insert produced exactly one owned row.
        operations.add(assertCount(Events.CONTENT_URI, OWNED, keys, 1));
        ContentProviderResult[] results = resolver.applyBatch(
                CalendarContract.AUTHORITY, operations);
        return ContentUris.parseId(Objects.requireNonNull(
                results[insertPosition].uri));
    }

    void remove(long calendarId, String contentHash, long expectedId) throws Exception {
        String[] keys = identity(calendarId, contentHash);
        ArrayList<ContentProviderOperation> operations = guarded(calendarId);
        long eventId;
        try (Cursor cursor = query(Events.CONTENT_URI, new String[] {Events._ID},
                OWNED, keys, null)) {
            // With nothing owned to delete, removal only checks that the remembered row is not an
            // orphan.
            if (!cursor.moveToFirst()) {
                ensurePreviousGone(expectedId);
                return;
            }
            if (cursor.getCount() != 1) {
                throw new IllegalStateException("Multiple linked phone events");
            }
            eventId = cursor.getLong(0);
        }
        operations.add(assertCount(Events.CONTENT_URI, OWNED + " AND " + Events._ID
                + "=?", withId(keys, eventId), 1));
        operations.add(ContentProviderOperation
                .newDelete(ContentUris.withAppendedId(Events.CONTENT_URI, eventId))
                .withExpectedCount(1).build());
        resolver.applyBatch(CalendarContract.AUTHORITY, operations);
    }

    /**
     * Arguments for OWNED followed by the event id.
     */
    private static String[] withId(String[] keys, long eventId) {
        return new String[] {keys[0], keys[1], keys[2], Long.toString(eventId)};
    }

    private void ensurePreviousGone(long expectedId) {
        // An id of zero or less means no earlier event is remembered.
        if (expectedId <= 0) return;
        try (Cursor cursor = query(Events.CONTENT_URI, new String[] {Events._ID},
                Events._ID + "=? AND deleted=0", new String[] {Long.toString(expectedId)},
                null)) {
            if (cursor.moveToFirst()) {
                throw new IllegalStateException("Previously linked event lost its identity");
            }
        }
    }

    /**
     * Compares text forms: an integer column reads back as "1" and ContentValues gives "1" for the
     * Integer 1. Null on either side counts as "", so a stored null DURATION equals putNull.
     */
    private static boolean matches(Cursor cursor, ContentValues desired) {
        for (int index = 1; index < EVENT_COLUMNS.length; index++) {
            String current = cursor.isNull(index) ? "" : cursor.getString(index);
            String wanted = desired.getAsString(EVENT_COLUMNS[index]);
            if (!current.equals(wanted == null ? "" : wanted)) return false;
        }
        return true;
    }

    private static LocalDate agendaDate(String value) {
        LocalDate date = LocalDate.parse(value);
        // Accepts ISO dates with years from 1700 through 2200 inclusive.
        if (date.getYear() < 1700 || date.getYear() > 2200) {
            throw new IllegalArgumentException("Date outside agenda range");
        }
        return date;
    }

    static ContentValues eventValues(JSONObject event, ZoneId defaultZone)
            throws JSONException {
        LocalDate date = agendaDate(event.getString("iso"));
        if (event.has("until") && agendaDate(event.getString("until")).isBefore(date)) {
            throw new IllegalArgumentException("Recurrence ends before the first date");
        }
        String clock = event.getString("time");
        // An empty "time" marks an all-day event.
        boolean allDay = clock.isEmpty();
        LocalTime time = allDay ? LocalTime.MIDNIGHT : LocalTime.parse(clock);
        // All-day events are anchored at UTC midnight.
        ZoneId zone = allDay ? ZoneId.of("UTC") : defaultZone;
        // For example, 09:30 in a zone at UTC+2 gives the epoch millis of 07:30 UTC.
        long start = date.atTime(time).atZone(zone).toInstant().toEpochMilli();
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, event.getString("title"));
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, zone.getId());
        values.put(Events.DTSTART, start);
        // Throws for bad recurrence fields before any explicit dates are read.
        String rule = recurrenceRule(event, zone, allDay);
        String exceptions = clampExceptions(event, date, time, zone, allDay);
        JSONArray extra = event.optJSONArray("dates");
        if (extra != null) {
            // Explicit dates cannot be combined with a rule and are capped at 4000.
            if (rule != null || extra.length() > 4000) {
                throw new IllegalArgumentException("Invalid recurrence dates");
            }
            StringJoiner dates = new StringJoiner(",");
            LocalDate previous = null;
            for (int i = 0; i < extra.length(); i++) {
                LocalDate candidate = agendaDate(extra.getString(i));
                // Each date must be on or after the start and strictly after the previous one.
                if (candidate.isBefore(date)
                        || (previous != null && !candidate.isAfter(previous))) {
                    throw new IllegalArgumentException("Recurrence dates must be ordered");
                }
                previous = candidate;
                dates.add(dateString(candidate, time, zone, allDay));
            }
            // The list must begin with the start date itself.
            if (extra.length() == 0
                    || !LocalDate.parse(extra.getString(0)).equals(date)) {
                throw new IllegalArgumentException("Missing first recurrence date");
            }
            // A single date is just the start, so no RDATE is written for it.
            if (extra.length() > 1) exceptions = dates.toString();
        }
        values.put(Events.RRULE, rule);
        values.put(Events.RDATE, exceptions);
        // Repeating events get a DURATION with no DTEND, while single events get a DTEND with no
        // DURATION, as the Android calendar provider expects.
        if (rule != null || exceptions != null) {
            values.put(Events.DURATION, allDay ? "P1D" : "PT1M");
            values.putNull(Events.DTEND);
        } else {
            // 86,400,000 ms is one day, and 60,000 ms is one minute.
            values.put(Events.DTEND, start + (allDay ? 86_400_000L : 60_000L));
            values.putNull(Events.DURATION);
        }
        return values;
    }

    /**
     * All-day dates stay civil, as uuuuMMdd. Timed dates become the UTC instant of that local
     * time, so 09:30 at UTC+2 is written with hour 07.
     */
    private static String dateString(LocalDate date, LocalTime time, ZoneId zone,
            boolean allDay) {
        if (allDay) return CIVIL_DAY.format(date);
        return UTC_TIME.format(date.atTime(time).atZone(zone).toInstant());
    }

    /**
     * Months too short for BYMONTHDAY produce no instance under the recurrence rule, so their last
     * day is added as an extra date. With monthly day 31, April has 30 days, so its 30th is added
     * if it lies between the first date and until. With "clamp" set and day above 28, "until" and
     * "freq" must be present.
     */
    private static String clampExceptions(JSONObject event, LocalDate first,
            LocalTime time, ZoneId zone, boolean allDay) throws JSONException {
        int day = event.optInt("day");
        if (!event.optBoolean("clamp") || day <= 28) return null;
        LocalDate until = LocalDate.parse(event.getString("until"));
        int month = event.optInt("month");
        boolean yearly = "yearly".equals(event.getString("freq"));
        StringJoiner dates = new StringJoiner(",");
        YearMonth cursor = YearMonth.from(first);
        YearMonth last = YearMonth.from(until);
        while (!cursor.isAfter(last)) {
            // Months too short for the requested day get their last day as an extra date.
            if (!yearly || cursor.getMonthValue() == month) {
                LocalDate end = cursor.atEndOfMonth();
                // Skips month ends that fall before the first date or after until.
                if (end.getDayOfMonth() < day && !end.isBefore(first)
                        && !end.isAfter(until)) {
                    dates.add(dateString(end, time, zone, allDay));
                }
            }
            cursor = cursor.plusMonths(1);
        }
        // Returns null, not "", when no month needed a substitute, so RDATE stays null.
        return dates.length() == 0 ? null : dates.toString();
    }

    private static String recurrenceRule(JSONObject event, ZoneId zone,
            boolean allDay) throws JSONException {
        // A positive stepDays without freq means daily every step days. A zero step with no freq
        // means no rule.
        int step = event.optInt("stepDays", 0);
        String freq = event.optString("freq", "");
        if (step == 0 && freq.isEmpty()) return null;
        StringBuilder rule = new StringBuilder();
        // A negative step, or a step above 2562, throws below.
        if (step > 0 && step <= 2_562 && freq.isEmpty()) {
            rule.append("FREQ=DAILY;INTERVAL=").append(step);
        } else if (step == 0 && ("monthly".equals(freq) || "yearly".equals(freq))) {
            rule.append("FREQ=").append(freq.toUpperCase(Locale.ROOT));
            if ("yearly".equals(freq)) {
                int month = event.getInt("month");
                if (month < 1 || month > 12) {
                    throw new IllegalArgumentException("Invalid recurrence month");
                }
                rule.append(";BYMONTH=").append(month);
            }
            int day = event.getInt("day");
            if (day < 1 || day > 31) {
                throw new IllegalArgumentException("Invalid recurrence day");
            }
            rule.append(";BYMONTHDAY=").append(day);
        } else {
            throw new IllegalArgumentException("Invalid recurrence frequency");
        }
        // Every rule needs "until".
        LocalDate until = LocalDate.parse(event.getString("until"));
        // For all-day events UNTIL is the civil date. For timed events it is 23:59:59 local on the
        // until day, in UTC, so any time that day is included: at UTC+2 that becomes 21:59:59Z.
        rule.append(";UNTIL=").append(allDay
                ? CIVIL_DAY.format(until)
                : UTC_TIME.format(until.atTime(23, 59, 59).atZone(zone).toInstant()));
        return rule.toString();
    }
}
