/*
 * Checks the reminder path from a plan to what the user sees. AgendaReminders.replace arms
 * AlarmManager, fire moves HostClock past the next alarm and delivers it, and the result is a
 * notification, a card over the reader, or a ringing AgendaAlarmService with its stop screens and
 * popup. Further cases cover reboot catch-up, missed-alarm notices and refusal of an overlong
 * title. Before every test, allow sets the clock forward, grants notifications and exact alarms,
 * and fixes due.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.app.KeyguardManager;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notices;
    /**
     * The time of every plan armed here: one hour after setup, on a whole minute.
     */
    private LocalDateTime due;

    /**
     * Robolectric starts each test's system clock afresh while the app's statics live on, as if the
     * process had not restarted; moving the clock on past the earlier tests keeps it monotonic.
     */
    private static long tests;

    @Before public void allow() {
        // The advance grows with each test, 1 day then 2 more then 3 more, so the third test
        // starts six days past the first.
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Makes the exact-alarm permission check succeed.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        HostDevice.prepare(app);
        alarms = app.getSystemService(AlarmManager.class);
        notices = app.getSystemService(NotificationManager.class);
        // Zeroing seconds and nanos makes LocalTime.toString print only hours and minutes, which
        // is the form the plan's time fields take.
        due = LocalDateTime.now().plusHours(1).withSecond(0).withNano(0);
    }

    /** Arms a plan through AgendaReminders.replace as the page hands it, and waits for the result. */
    private boolean arm(String title, String mode) {
        // The plan has a zero-minute lead and two dates a week apart, so after the first fires a
        // second is left to arm.
        String time = due.toLocalTime().toString();
        // Slot 0 holds the callback's result and slot 1 marks that it ran; arrays are used because
        // the lambda can only capture effectively final locals.
        boolean[] result = new boolean[2];
        AgendaReminders.replace(app, "[{\"id\":\"e1\",\"title\":\"" + title + "\",\"time\":\"" + time
                + "\",\"minutes\":0,\"dates\":[\"" + due.toLocalDate() + "\",\"" + due.toLocalDate().plusDays(7) + "\"],\"alertMode\":\"" + mode
                + "\",\"displayTime\":\"" + time + "\",\"color\":\"teal\"}]", ok -> {
                    result[0] = ok;
                    result[1] = true;
                });
        MainActivityTest.waitFor(() -> result[1]);
        return result[0];
    }

    /** Moves the clock past the next alarm and lets AlarmManager deliver it. */
    private void fire() {
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull("nothing armed", next);
        // The clock moves to one second past the trigger, and exactly one alarm must then be
        // delivered.
        HostClock.advance(Duration.ofMillis(next.triggerAtTime - System.currentTimeMillis() + 1_000));
        assertEquals(1, HostClock.deliverDue(app));
    }

    private Notification posted(String channel) {
        // Waits for any notification on the channel, then returns the first one found there.
        MainActivityTest.waitFor(() -> shadowOf(notices).getAllNotifications().stream()
                .anyMatch(n -> channel.equals(n.getChannelId())));
        return shadowOf(notices).getAllNotifications().stream()
                .filter(n -> channel.equals(n.getChannelId())).findFirst().get();
    }

    /**
     * The text must match displayWhen for the due day and time. The first action opens
     * ReminderEntry with a route of day and id, and the second clears every notification.
     */
    @Test public void reminderPostsAtItsTimeAndItsActionsWork() throws Exception {
        assertTrue(arm("Dentist", "notification"));
        fire();
        Notification reminder = posted("agenda_reminders");
        assertEquals("Dentist", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(AgendaReminders.displayWhen(app, due.toLocalDate().toString(), due.toLocalTime().toString()),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent view = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        assertEquals(app.getPackageName() + ".ReminderEntry", view.getComponent().getClassName());
        assertEquals("{\"day\":\"" + due.toLocalDate() + "\",\"id\":\"e1\"}", AgendaReminders.routeFrom(app, view));
        reminder.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
    }

    /**
     * With a manual open, the reminder appears as a "Dentist" card in the reader's window. Its
     * view action starts ReminderEntry, and the card and the notification both go away.
     */
    @Test public void reminderShowsOverAnOpenManualAndItsViewActs() throws Exception {
        PdfActivity reader = Robolectric.buildActivity(PdfActivity.class, new Intent().putExtra("key", "history")).setup().get();
        assertTrue(arm("Dentist", "notification"));
        fire();
        View decor = reader.getWindow().getDecorView();
        MainActivityTest.waitFor(() -> MainActivityTest.shown(decor, "Dentist") != null);
        MainActivityTest.shown(decor, reader.getString(R.string.wc_view_event)).performClick();
        Intent view = shadowOf(reader).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".ReminderEntry", view.getComponent().getClassName());
        assertEquals("{\"day\":\"" + due.toLocalDate() + "\",\"id\":\"e1\"}", AgendaReminders.routeFrom(app, view));
        MainActivityTest.waitFor(() -> MainActivityTest.shown(decor, "Dentist") == null);
        assertEquals(0, shadowOf(notices).getAllNotifications().size());
    }

    /**
     * A 73-character title makes replace report false and leaves no alarm armed.
     */
    @Test public void overlongTitleIsRefusedWithNothingArmed() {
        assertFalse(arm("x".repeat(73), "notification"));
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
    }

    /**
     * Two hours on, the first date has passed. The boot broadcast must post it late and arm the
     * second date, exactly seven days later in the system zone.
     */
    @Test public void rebootPostsWhatFellDueAndArmsTheNext() {
        assertTrue(arm("Dentist", "notification"));
        HostClock.advance(Duration.ofHours(2));
        // A reboot clears every armed alarm.
        for (ShadowAlarmManager.ScheduledAlarm armed : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(armed.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dentist", posted("agenda_reminders").extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        MainActivityTest.waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        assertEquals(due.plusDays(7).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    /** Arms an alarm, lets it fall due, and starts the service as the platform does. */
    private ServiceController<AgendaAlarmService> ring() {
        // "alarm" mode leads to a service start instead of a notification; the recorded intent is
        // replayed with flags 0 and start id 1.
        assertTrue(arm("Standup", "alarm"));
        fire();
        MainActivityTest.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        ServiceController<AgendaAlarmService> service = Robolectric.buildService(AgendaAlarmService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(AgendaAlarmService.ringing());
        return service;
    }

    /**
     * After any stop, ringing has ended, MainActivity was started, and the pending navigation
     * holds the event as id then day, unlike the day-then-id order of routes.
     */
    private void landsOnTheStoppedEvent() {
        assertFalse(AgendaAlarmService.ringing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        String pending = AlarmStopNavigation.pending(app);
        assertTrue(pending, pending.contains("{\"id\":\"e1\",\"day\":\"" + due.toLocalDate() + "\"}"));
    }

    /**
     * The foreground card uses the ringing-controls channel and the LTR heads-up layout. Its first
     * action is stop, and the AlarmStopNavigation activity it starts is built from the recorded
     * intent.
     */
    @Test public void alarmCardStopEndsTheRingAndLandsOnItsEvents() throws Exception {
        Notification card = shadowOf(ring().get()).getLastForegroundNotification();
        assertEquals("agenda_ringing_controls", card.getChannelId());
        assertEquals(R.layout.alarm_heads_up_ltr, card.headsUpContentView.getLayoutId());
        card.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(AlarmStopNavigation.class, shadowOf(app).getNextStartedActivity()).setup();
        landsOnTheStoppedEvent();
    }

    @Test public void alarmScreenShowsTheEventAndStops() throws Exception {
        Notification card = shadowOf(ring().get()).getLastForegroundNotification();
        // The card's content intent opens EventAlarmActivity, and window focus is given before its
        // Stop alarm text is looked up.
        Intent cover = shadowOf(card.contentIntent).getSavedIntent();
        EventAlarmActivity screen = Robolectric.buildActivity(EventAlarmActivity.class, cover).setup()
                .windowFocusChanged(true).get();
        View stop = MainActivityTest.shown(screen.getWindow().getDecorView(), "Stop alarm");
        assertNotNull(MainActivityTest.shown(screen.getWindow().getDecorView(), "Standup"));
        stop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        landsOnTheStoppedEvent();
    }

    /**
     * With the keyguard locked, the full-screen intent must open StandbyAlarmActivity, and its
     * Stop alarm ends the ring.
     */
    @Test public void lockedPhoneGetsTheStandbyScreen() throws Exception {
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Notification card = shadowOf(ring().get()).getLastForegroundNotification();
        Intent cover = shadowOf(card.fullScreenIntent).getSavedIntent();
        assertEquals(StandbyAlarmActivity.class.getName(), cover.getComponent().getClassName());
        StandbyAlarmActivity screen = Robolectric.buildActivity(StandbyAlarmActivity.class, cover).setup()
                .windowFocusChanged(true).get();
        MainActivityTest.shown(screen.getWindow().getDecorView(), "Stop alarm").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AgendaAlarmService.ringing());
    }

    @Test public void quietPopupShowsOverOtherAppsAndStops() throws Exception {
        AlarmPopupWindow.setEnabled(app, true);
        ShadowSettings.setCanDrawOverlays(true);
        ring();
        // The popup is added straight to the window manager rather than inside an activity, so it
        // is found by reading WindowManagerGlobal's mViews list through reflection.
        Object windows = ReflectionHelpers.callStaticMethod(Class.forName("android.view.WindowManagerGlobal"), "getInstance");
        List<View> shown = ReflectionHelpers.getField(windows, "mViews");
        View popup = shown.stream().filter(view -> view instanceof RingingEventCard).findFirst().get();
        assertNotNull(MainActivityTest.shown(popup, "Standup"));
        MainActivityTest.shown(popup, "Stop alarm").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        landsOnTheStoppedEvent();
    }

    /**
     * Idling past MAX_RING_MS ends the ring on its own and leaves a "Missed: Standup" notice that
     * routes to the event. done[0] is set only on success, so a false result waits until the
     * timeout. An empty plan must remove the notice.
     */
    @Test public void unansweredAlarmLeavesAMissedNoticeUntilThePlanDropsIt() throws Exception {
        ring();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AgendaAlarmService.MAX_RING_MS + 1_000));
        assertFalse(AgendaAlarmService.ringing());
        Notification missed = posted(MissedAlarmNotices.CHANNEL);
        assertEquals("Missed: Standup", missed.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("{\"day\":\"" + due.toLocalDate() + "\",\"id\":\"e1\"}",
                AgendaReminders.routeFrom(app, shadowOf(missed.contentIntent).getSavedIntent()));
        boolean[] done = new boolean[1];
        AgendaReminders.replace(app, "[]", ok -> done[0] = ok);
        MainActivityTest.waitFor(() -> done[0]);
        assertTrue(shadowOf(notices).getAllNotifications().stream()
                .noneMatch(n -> MissedAlarmNotices.CHANNEL.equals(n.getChannelId())));
    }
}
