/*
 * Posts and prunes silent notices for alarms that were missed. record runs off the main thread,
 * rereads the saved reminders and posts only if stillScheduled still accepts the alert, preferring
 * the series' current values. Each notice uses the shared ID with the alert key as tag and stores
 * its clock time and lead minutes as extras. reconcile reads those extras back, treats the tag as
 * id and day separated by "/", and cancels any notice that stillScheduled rejects against a new
 * reminder list.
 */
package com.gallavex.worldcalendars;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.IOException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

final class MissedAlarmNotices {
    static final String CHANNEL = "agenda_missed_alarms";
    /**
     * One ID is shared by all notices; tags tell them apart, so posting again with the same tag
     * replaces the earlier notice.
     */
    static final int ID = 4216;
    private static final String CLOCK = "wc.missed.clock";
    private static final String LEAD = "wc.missed.minutes";
    private MissedAlarmNotices() {}

    /** Posts a silent notice for a missed non-test alarm that is still scheduled. */
    static void record(Context context, AgendaAlarmService.Alert alert) {
        if (alert.test) return;
        // The application context is kept because the task may run after the caller is gone.
        Context app = context.getApplicationContext();
        Runnable task = () -> {
            try {
                List<ReminderSeries> current = ReminderStore.read(app);
                if (!stillScheduled(current, alert.id, alert.day, alert.time, alert.minutes)) return;
                for (ReminderSeries series : current) {
                    if (series.id.equals(alert.id)) {
                        // Rebuilt from the stored series so a renamed or recolored reminder shows
                        // its present title, time and color, while the day comes from the alert.
                        post(app, new AgendaAlarmService.Alert(series.id, alert.day,
                                series.title, series.displayTime, series.color, false,
                                true, series.minutes));
                        return;
                    }
                }
                // Reached when the series no longer exists but the day is past, so the alert is
                // posted as received.
                post(app, alert);
            } catch (IOException | RuntimeException ignored) {
                Log.w("WorldCalendarsAgenda", "Could not post a missed alarm notice.");
            }
        };
        // On the main thread, the reminder read is handed to AgendaReminders.queue; on any other
        // thread the task runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) AgendaReminders.queue.execute(task);
        else task.run();
    }
    private static boolean stillScheduled(List<ReminderSeries> current, String id, String day,
                                          String time, int minutes) {
        // Rejecting an invalid id or day first also keeps LocalDate.parse from seeing bad input.
        if (!ReminderSeries.validId(id) || !ReminderTarget.validDay(day)) return false;
        int epoch = (int) LocalDate.parse(day).toEpochDay();
        for (ReminderSeries series : current) {
            if (!series.id.equals(id)) continue;
            // A lead of -1 (reconcile's default for a missing extra) skips the lead comparison; an
            // alarm turned off or moved to another time makes the notice stale.
            if (!series.alarm || !series.displayTime.equals(time) || (minutes >= 0 && minutes != series.minutes)) return false;
            // A past day is accepted regardless of the day list; today or a later day must still
            // appear in series.days, which binarySearch needs sorted ascending.
            return epoch < LocalDate.now().toEpochDay() || Arrays.binarySearch(series.days, epoch) >= 0;
        }
        // With no matching series, only a past day keeps the notice.
        return epoch < LocalDate.now().toEpochDay();
    }
    static void reconcile(Context context, List<ReminderSeries> current) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        try {
            for (StatusBarNotification notice : manager.getActiveNotifications()) {
                // Only this class's notices, identified by ID and a non-null tag, are examined.
                if (notice.getId() != ID || notice.getTag() == null) continue;
                String[] parts = notice.getTag().split("/", 2);
                Bundle extras = notice.getNotification().extras;
                // Tags without "/" are left alone; a notice missing the clock extra compares as an
                // empty time string.
                if (parts.length == 2 && !stillScheduled(current, parts[0], parts[1],
                        extras.getString(CLOCK, ""), extras.getInt(LEAD, -1))) {
                    manager.cancel(notice.getTag(), ID);
                }
            }
        } catch (RuntimeException ignored) { Log.w("WorldCalendarsAgenda", "Could not refresh missed alarm notices."); }
    }
    private static void post(Context context, AgendaAlarmService.Alert alert) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every post; re-creating an existing channel updates its name
        // and description, and the user's own channel settings are kept.
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                AppLanguage.string(context, R.string.wc_missed_alarms),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(AppLanguage.string(context, R.string.wc_missed_channel));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
        // Returns without posting unless the channel status is "granted".
        if (!"granted".equals(AgendaReminders.status(context, CHANNEL))) return;
        // The redacted version shown on a secure lock screen carries only generic text.
        Notification publicNotice = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_agenda_reminder)
                .setContentTitle("World Calendars")
                .setContentText(AppLanguage.string(context, R.string.wc_missed_alarm))
                .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        Bundle extras = new Bundle();
        extras.putString(CLOCK, alert.time);
        extras.putInt(LEAD, alert.minutes);
        // GROUP_ALERT_SUMMARY and setOnlyAlertOnce keep grouped notices and updates from alerting
        // again; auto-cancel removes the notice once it is tapped.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_agenda_reminder)
                .setContentTitle(AppLanguage.string(context,
                        R.string.wc_missed_alarm_title, alert.title))
                .setContentText(AgendaReminders.displayWhen(context, alert.day, alert.time))
                .setColor(ReminderSeries.colorValue(alert.color))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicNotice)
                .setGroup("agenda.missed.silent")
                .setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY)
                .setOnlyAlertOnce(true).setAutoCancel(true).addExtras(extras)
                .setContentIntent(AgendaReminders.openEvent(context, alert.id, alert.day));
        manager.notify(alert.key, ID, builder.build());
    }
}
