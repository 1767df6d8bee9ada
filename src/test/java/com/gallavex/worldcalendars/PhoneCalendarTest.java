/*
 * Checks sharing the agenda into the phone's calendar provider through the page bridge. send hands
 * a projection over in the page's begin, append and commit steps, and rows reads back every
 * provider event. status and until poll the bridge's JSON status, and dialog waits for the latest
 * alert. share grants calendar access, picks the first offered calendar and confirms, which every
 * sharing test needs before sending.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneCalendarTest {
    /**
     * These three events are expected to give three rows, so the weekly STANDUP with its until
     * date is one provider event.
     */
    private static final String DENTIST = "{\"key\":\"e1\",\"title\":\"Dentist\",\"time\":\"09:30\",\"iso\":\"2026-12-18\"}";
    private static final String STANDUP = "{\"key\":\"e2\",\"title\":\"Standup\",\"time\":\"10:00\",\"iso\":\"2026-12-17\","
            + "\"stepDays\":7,\"until\":\"2027-03-31\"}";
    /**
     * The empty time marks an event with no time of day.
     */
    private static final String HOLIDAY = "{\"key\":\"e3\",\"title\":\"Holiday\",\"time\":\"\",\"iso\":\"2026-12-24\"}";
    private Application app;
    private MainActivity main;

    @Before public void phone() {
        app = RuntimeEnvironment.getApplication();
        HostDevice.prepare(app);
    }

    /** The page's hand-over of the agenda's projection, as it chunks it. */
    private static boolean send(boolean initial, String... events) {
        // The projection's length goes to phoneBegin along with the initial flag. &&
        // short-circuits, so a refused begin skips append and commit and send returns false.
        String projection = "{\"schema\":1,\"events\":[" + String.join(",", events) + "]}";
        MainActivity.PageInterface page = MainActivityTest.page();
        return page.phoneBegin(projection.length(), initial) && page.phoneAppend(projection) && page.phoneCommit();
    }

    private static JSONObject status() throws Exception {
        return new JSONObject(MainActivityTest.page().phoneStatus());
    }

    /** Waits until the sharing status shows value under key. */
    private static void until(String key, Object value) {
        MainActivityTest.waitFor(() -> {
            try {
                // Both sides go through String.valueOf, so 2 matches "2" and true matches "true";
                // a missing key reads as "null".
                return String.valueOf(value).equals(String.valueOf(status().opt(key)));
            } catch (Exception unreadable) {
                return false;
            }
        });
    }

    /** The events in the phone's calendar, as title, start and calendar. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Sorting by _id gives insertion order, which the get(0) comparisons rely on.
        try (Cursor cursor = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[] {"title", "dtstart", "calendar_id", "customAppUri"}, null, null, "_id")) {
            while (cursor.moveToNext()) {
                // Every row must carry a customAppUri under worldcalendars:agenda/.
                assertTrue(cursor.getString(3).startsWith("worldcalendars:agenda/"));
                // Each row reads as title@dtstart in calendar_id, so a changed time shows up as a
                // changed row string.
                rows.add(cursor.getString(0) + "@" + cursor.getLong(1) + " in " + cursor.getLong(2));
            }
        }
        return rows;
    }

    private static AlertDialog dialog() {
        // Waits for a showing dialog and returns the latest one; callers compare identity to
        // detect that a new dialog has replaced it.
        MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the app with calendar access and shares to the first calendar, Personal. */
    private void share() throws Exception {
        // Both read and write access are granted before the activity opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        main = MainActivityTest.open(MainActivity.class, null);
        MainActivityTest.page().phoneAction("choose");
        AlertDialog picker = dialog();
        assertEquals("Personal\nphone", shadowOf(picker).getItems()[0].toString());
        shadowOf(picker).clickOnItem(0);
        // Choosing a calendar is expected to bring up a second dialog, whose positive button
        // confirms the share.
        MainActivityTest.waitFor(() -> dialog() != picker);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("enabled", true);
        assertEquals("Personal", status().getString("name"));
    }

    /**
     * A changed time rewrites the first row, and dropping HOLIDAY deletes its row, leaving two
     * linked. After pausing is confirmed, a send with only DENTIST must leave both rows in place.
     */
    @Test public void sharedAgendaFollowsEditsAndDeletesUntilPaused() throws Exception {
        share();
        assertTrue(send(false, DENTIST, STANDUP, HOLIDAY));
        MainActivityTest.waitFor(() -> rows().size() == 3);
        String before = rows().get(0);
        assertTrue(send(false, DENTIST.replace("09:30", "11:00"), STANDUP, HOLIDAY));
        MainActivityTest.waitFor(() -> !rows().get(0).equals(before));
        assertEquals(3, rows().size());
        assertTrue(send(false, DENTIST, STANDUP));
        MainActivityTest.waitFor(() -> rows().size() == 2);
        until("linked", 2);
        MainActivityTest.page().phoneAction("pause");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until("message", main.getString(R.string.wc_sharing_paused));
        assertEquals(false, status().getBoolean("enabled"));
        assertTrue(send(false, DENTIST));
        // The picker loads after the hand-over on the bridge's one thread, so the hand-over is done.
        AlertDialog pause = ShadowAlertDialog.getLatestAlertDialog();
        MainActivityTest.page().phoneAction("choose");
        MainActivityTest.waitFor(() -> dialog() != pause);
        assertEquals(2, rows().size());
    }

    /**
     * With no calendar permission granted, choosing leads to a request with
     * PhoneCalendarBridge.REQUEST. Both requested permissions are answered as denied, and the send
     * still returns true but writes nothing.
     */
    @Test public void deniedAccessIsReportedAndNothingIsWritten() throws Exception {
        main = MainActivityTest.open(MainActivity.class, null);
        MainActivityTest.page().phoneAction("choose");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.waitFor(() -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(PhoneCalendarBridge.REQUEST, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(PhoneCalendarBridge.REQUEST, shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        until("message", main.getString(R.string.wc_calendar_denied));
        assertTrue(status().getString("permission").matches("denied|blocked"));
        assertTrue(send(false, DENTIST));
        assertEquals(0, rows().size());
    }

    /**
     * A startup copy (initial true) with fewer events asks for confirmation and deletes nothing.
     */
    @Test public void startupCopyWithFewerEventsAsksAndAnUnwritableCalendarIsLeftAlone() throws Exception {
        share();
        assertTrue(send(false, DENTIST, STANDUP, HOLIDAY));
        MainActivityTest.waitFor(() -> rows().size() == 3);
        // A copy loaded at start may be stale: fewer events remove nothing, the user is asked.
        assertTrue(send(true, DENTIST));
        until("message", main.getString(R.string.wc_sharing_confirm));
        assertEquals(3, rows().size());
        ContentValues readOnly = new ContentValues();
        // 200 is CalendarContract's read access level, and the null selection applies it to every
        // calendar. A later send then reports wc_sharing_target and changes no rows.
        readOnly.put("calendar_access_level", 200);
        app.getContentResolver().update(CalendarContract.Calendars.CONTENT_URI, readOnly, null, null);
        assertTrue(send(false, DENTIST));
        until("message", main.getString(R.string.wc_sharing_target));
        assertEquals(3, rows().size());
    }
}
