/*
 * Drives MainActivity's page interface under Robolectric to check the notification, alarm,
 * language and day-colour settings end to end. open() prepares the host device and opens a fresh
 * activity before each test, and page() reaches the bridge. After each call that posts UI work,
 * the main looper is idled so dialogs, services and started activities exist before they are
 * inspected. Robolectric shadows grant permissions, allow exact alarms, disable notifications and
 * feed picker results.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Application app;
    private MainActivity activity;

    @Before public void open() {
        app = RuntimeEnvironment.getApplication();
        // HostDevice.prepare runs before the activity opens, so the activity starts against the
        // prepared device.
        HostDevice.prepare(app);
        activity = MainActivityTest.open(MainActivity.class, null);
    }

    private static MainActivity.PageInterface page() {
        return MainActivityTest.page();
    }

    @Test public void allowingNotificationsThenTestingPostsAReminder() throws Exception {
        assertEquals("prompt", new JSONObject(page().notificationStatus()).getString("reminders"));
        page().notifications("testReminder");
        // The dialog is posted, so the looper must idle before getLatestDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The grant is applied through the shadow, and the result is then handed straight to
        // onRequestPermissionsResult with the AgendaReminders request code. After that, the status
        // must read granted and one notification must be on the reminder channel.
        activity.onRequestPermissionsResult(AgendaReminders.REQUEST_NOTIFICATIONS,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", new JSONObject(page().notificationStatus()).getString("reminders"));
        Notification test = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(AgendaReminders.CHANNEL, test.getChannelId());
    }

    /**
     * With the permission granted and exact alarms allowed, testAlarm must start
     * AgendaAlarmService at once. timedTestAlarm must return true and leave an alarm scheduled.
     */
    @Test public void testAlarmsRingNowAndLater() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page().notifications("testAlarm");
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = shadowOf(app).getNextStartedService();
        assertEquals(AgendaAlarmService.class.getName(), ring.getComponent().getClassName());
        assertTrue(page().timedTestAlarm());
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    @Test public void reportExplainsATestAlarmThatCouldNotNotify() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(page().timedTestAlarm());
        // The alarm is scheduled while notifications are enabled, and notifications are turned off
        // before it fires.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // Advancing HostClock makes the timed alarm fall due, and deliverDue must report exactly
        // one delivery. The report must then tell the user to enable notifications.
        HostClock.advance(Duration.ofSeconds(16));
        assertEquals(1, HostClock.deliverDue(app));
        String report = new JSONObject(page().alarmSettings()).getString("report");
        assertTrue(report, report.contains("Enable notifications for this app in Android settings."));
    }

    @Test public void alarmSettingsAreKeptAndShown() throws Exception {
        // Both boolean settings must read back from alarmSettings with the values just set.
        page().setAlarmSetting("lockScreen", false);
        page().setAlarmSetting("popup", true);
        JSONObject settings = new JSONObject(page().alarmSettings());
        assertFalse(settings.getBoolean("lockScreen"));
        assertTrue(settings.getBoolean("popup"));
        String before = settings.getString("tone");
        page().openAlarmSetting("tone");
        // The ringtone picker is started from posted work, so the looper is idled before the
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // The picker is answered with RESULT_OK and a content URI. Both the page's tone value and
        // AlarmTonePreference must then change to that URI.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(
                RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        assertNotEquals(before, new JSONObject(page().alarmSettings()).getString("tone"));
        assertEquals("content://media/internal/audio/media/7", AlarmTonePreference.toneUri(app).toString());
    }

    @Test public void chosenLanguageChangesTheDates() {
        // The English rendering is captured before the language changes. An unknown code is
        // refused and leaves Portuguese selected, and the locale reports the regional tag.
        String english = AgendaReminders.displayWhen(app, "2027-03-01", "10:15");
        assertTrue(page().languages().contains("\"pt\""));
        assertTrue(page().setLanguage("pt"));
        assertFalse(page().setLanguage("xx"));
        assertEquals("pt", page().language());
        assertEquals("pt-PT", page().locale());
        assertNotEquals(english, AgendaReminders.displayWhen(app, "2027-03-01", "10:15"));
    }

    @Test public void dayColoursAreComparedAndSet() {
        String day = LocalDate.now().toString();
        String doc = "{\"schema\":1,\"marks\":{\"" + day + "\":{\"colour\":\"#913659\",\"transparency\":40,"
                + "\"mode\":\"both\"}},\"levels\":{},\"recent\":[],\"favourites\":[],\"profiles\":{}}";
        // writeDayColours takes the expected current document and then the new one. The first
        // write succeeds against an empty expectation.
        assertTrue(page().writeDayColours("", doc));
        // Once doc is stored, a write that still expects an empty document fails. A write with the
        // right expectation but mode stripes fails too. The stored document must therefore still
        // equal doc.
        assertFalse(page().writeDayColours("", doc.replace("#913659", "#1234")));
        assertFalse(page().writeDayColours(doc, doc.replace("\"both\"", "\"stripes\"")));
        assertEquals(doc, page().dayColours());
        DayColourStore.Mark mark = DayColourStore.mark(app, LocalDate.now());
        // Mode both gives a mark that both fills and borders. The colour #913659 is read with an
        // opaque alpha byte, 0xff.
        assertTrue(mark.fill() && mark.border());
        assertEquals(0xff913659, mark.colour);
    }
}
