/*
 * Renames the app's existing notification channels into the current app language, and skips the
 * work when the language tag saved after the last full pass still matches. refresh reads the tag
 * and a localized context from AppLanguage. It then passes each channel id, with its name and
 * description string resources, to update, which rewrites only channels that already exist.
 */
package com.gallavex.worldcalendars;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

final class NotificationChannelLanguage {
    private NotificationChannelLanguage() {
    }

    static void refresh(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("wc_app_language", Context.MODE_PRIVATE);
        String language = AppLanguage.tag(context);
        if (language.equals(preferences.getString("channelLanguage", null))) {
            return;
        }
        // Without a NotificationManager nothing is renamed and the tag stays unsaved, so a later
        // call tries again.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        Context localized = AppLanguage.context(context);
        update(manager, localized, AgendaReminders.CHANNEL, R.string.wc_agenda_reminders,
                R.string.wc_reminder_channel);
        update(manager, localized, AgendaAlarmService.CHANNEL, R.string.wc_agenda_alarms,
                R.string.wc_alarm_channel);
        update(manager, localized, AlarmCards.CONTROLS_CHANNEL, R.string.wc_ringing_controls,
                R.string.wc_ringing_channel);
        update(manager, localized, MissedAlarmNotices.CHANNEL, R.string.wc_missed_alarms,
                R.string.wc_missed_channel);
        // The tag is saved only after all four channels have been handled, so an interrupted pass
        // is repeated on the next call.
        preferences.edit().putString("channelLanguage", language).apply();
    }

    private static void update(NotificationManager manager, Context localized,
                               String id, int name, int description) {
        NotificationChannel channel = manager.getNotificationChannel(id);
        // Channels that were never created are skipped instead of created here.
        if (channel == null) {
            return;
        }
        channel.setName(localized.getString(name));
        channel.setDescription(localized.getString(description));
        // Submitting a channel again with an existing id lets the system take the new name and
        // description while keeping the rest of the channel.
        manager.createNotificationChannel(channel);
    }
}
