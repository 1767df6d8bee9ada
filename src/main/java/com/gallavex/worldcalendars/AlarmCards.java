/*
 * Builds the notifications for a ringing agenda alarm: the silent controls channel, the
 * PendingIntents that open a cover screen or stop the alarm, and the cards themselves. live()
 * reads the controls channel back from the system, falls back to the service channel when that
 * channel is missing or blocked, and builds an ongoing card with a redacted public version, a
 * custom heads-up view and, when allowed, a full-screen over-lock cover. fallback() builds a
 * simpler self-dismissing card for one alert. Both share card(), stop() and the same group key.
 */
package com.gallavex.worldcalendars;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Collection;

final class AlarmCards {
    static final String CONTROLS_CHANNEL = "agenda_ringing_controls";
    private static final String COVER = "com.gallavex.worldcalendars.EVENT_ALARM_COVER";
    /**
     * Group key shared by live() and fallback(); with GROUP_ALERT_SUMMARY set, grouped cards do
     * not alert themselves.
     */
    private static final String GROUP = "agenda.ringing.quiet";
    private AlarmCards() {
    }

    /**
     * Creating a channel whose ID already exists only updates its name and description, so
     * importance or sound the user changed later is kept; live() reads those stored settings
     * rather than assuming these defaults.
     */
    static void ensureControlsChannel(Context context) {
        // High-importance channel without sound or vibration for the ringing controls.
        NotificationChannel channel = new NotificationChannel(CONTROLS_CHANNEL,
                AppLanguage.string(context, R.string.wc_ringing_controls),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(AppLanguage.string(context, R.string.wc_ringing_channel));
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    static Intent coverIntent(Context context, String session, boolean standby) {
        // A distinct URI per session and presentation keeps the two cover
        // targets from sharing one PendingIntent.
        Uri data = new Uri.Builder().scheme("worldcalendars").authority("alarm-cover")
                .appendPath(session).appendPath(standby ? "locked" : "event").build();
        Intent intent = standby ? new Intent(context, StandbyAlarmActivity.class)
                : new Intent(context, EventAlarmActivity.class);
        return intent.setAction(COVER).setData(data).putExtra("session", session)
                .putExtra("overLock", standby)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Request code is always 0, so PendingIntents for different sessions or presentations stay
     * apart only through the data URI set in coverIntent().
     */
    private static PendingIntent cover(Context context, String session, boolean standby) {
        Intent intent = coverIntent(context, session, standby);
        // Only the over-lock cover on Android 15 or later gets an options bundle; every other case
        // is a plain immutable activity PendingIntent.
        if (standby && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ActivityOptions options = ActivityOptions.makeBasic();
            // Let the over-lock cover start from the background.
            int mode = Build.VERSION.SDK_INT >= 36
                    ? 3 /* ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, API 36 */
                    : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
            options.setPendingIntentCreatorBackgroundActivityStartMode(mode);
            return PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE, options.toBundle());
        }
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Broadcast to ReminderReceiver with the service's STOP action; like the cover, it relies on a
     * per-session URI because the request code is fixed at 0.
     */
    private static PendingIntent stop(Context context, String session) {
        Intent intent = new Intent(context, ReminderReceiver.class)
                .setAction(AgendaAlarmService.STOP)
                .setData(new Uri.Builder().scheme("worldcalendars").authority("stop-alarm")
                        .appendPath(session).build())
                .putExtra("session", session);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The stop intent serves both as the action button and as the delete intent, so swiping the
     * card away also stops unless a caller replaces the delete intent.
     */
    private static Notification.Builder card(Context context, String channel, String title,
            String text, PendingIntent open, PendingIntent stop, String stopLabel) {
        final Notification.Action stopAction = new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_media_pause),
                stopLabel, stop).build();
        return new Notification.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_agenda_reminder).setContentTitle(title)
                .setContentText(text).setContentIntent(open).addAction(stopAction)
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setDeleteIntent(stop);
    }

    /**
     * The layout follows the layout direction of the app-language context, not the raw context. A
     * colour of 0 falls back to a fixed default for the dot.
     */
    private static RemoteViews headsUp(Context context, String title, String when,
            PendingIntent stop, int color) {
        Context appContext = AppLanguage.context(context);
        boolean rtl = appContext.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        RemoteViews view = new RemoteViews(context.getPackageName(),
                rtl ? R.layout.alarm_heads_up_rtl : R.layout.alarm_heads_up_ltr);
        view.setTextViewText(R.id.alarm_popup_title, title);
        view.setTextViewText(R.id.alarm_popup_stop, AppLanguage.string(context, R.string.wc_stop));
        view.setTextViewText(R.id.alarm_popup_when, when);
        view.setTextColor(R.id.alarm_popup_dot, color == 0 ? 0xFFC7A86C : color);
        view.setOnClickPendingIntent(R.id.alarm_popup_stop, stop);
        return view;
    }

    /**
     * Same as the full overload with softSync false.
     */
    static Notification live(Context context, String session,
            Collection<AgendaAlarmService.Alert> rows, boolean current) {
        return live(context, session, rows, current, false);
    }

    /**
     * rows must not be empty: iterator().next() below throws on an empty collection. full is true
     * only when the controls channel exists and the user has not blocked it.
     */
    static Notification live(Context context, String session,
            Collection<AgendaAlarmService.Alert> rows, boolean current,
            boolean softSync) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(CONTROLS_CHANNEL);
        boolean full = channel != null
                && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        String channelId = full ? CONTROLS_CHANNEL : AgendaAlarmService.CHANNEL;
        // The first row supplies the time, the accent colour and, for a single alert, the title.
        AgendaAlarmService.Alert first = rows.iterator().next();
        boolean clock = false;
        // clock becomes true as soon as any row is scheduled.
        for (AgendaAlarmService.Alert a : rows) if (a.scheduled) {
            clock = true;
            break;
        }
        // The controls channel neither sounds nor vibrates.
        boolean muted = full && channel.getSound() == null && !channel.shouldVibrate();
        // A detached full-screen cover needs all of these: no soft sync, current, at least one
        // scheduled row, an unblocked controls channel at high importance or above, and the
        // presentation setting on.
        boolean detached = !softSync && current && clock && full
                && channel.getImportance() >= NotificationManager.IMPORTANCE_HIGH
                && AlarmPresentationSettings.enabled(context);
        String title = rows.size() == 1 ? first.title
                : AppLanguage.string(context, R.string.wc_count_alarms, rows.size());
        String when = AgendaReminders.displayWhen(context, first.day, first.time);
        // The Stop button and heads-up Stop go through an activity, while dismissing the card goes
        // through the broadcast receiver.
        PendingIntent stopActivity = PendingIntent.getActivity(context, 0,
                AlarmStopNavigation.stopIntent(context, session),
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopReceiver = stop(context, session);
        PendingIntent open = cover(context, session, false);
        Notification.Builder b = card(context, channelId, title, when, open, stopActivity,
                AppLanguage.string(context, R.string.wc_stop))
                .setOngoing(true).setOnlyAlertOnce(true).setDeleteIntent(stopReceiver)
                .setCustomHeadsUpContentView(headsUp(context, title, when, stopActivity,
                ReminderSeries.colorValue(first.color)));
        // The public version replaces the private card on a secure lock screen, showing only the
        // app name and a generic label with an uncoloured heads-up view.
        b.setPublicVersion(card(context, channelId, "World Calendars",
                AppLanguage.string(context, R.string.wc_agenda_alarm), open, stopActivity,
                AppLanguage.string(context, R.string.wc_stop))
                .setOngoing(true).setOnlyAlertOnce(true).setDeleteIntent(stopReceiver)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCustomHeadsUpContentView(headsUp(context, "World Calendars",
                AppLanguage.string(context, R.string.wc_agenda_alarm), stopActivity, 0))
                .build());
        if (rows.size() > 1) {
            Notification.InboxStyle style = new Notification.InboxStyle();
            int n = 0;
            for (AgendaAlarmService.Alert r : rows) {
                // At most five lines are added: with seven rows, rows one to five are listed and
                // the sixth pass hits n == 5 and stops.
                if (n++ == 5) {
                    break;
                }
                style.addLine(r.title + " · " + AgendaReminders.displayWhen(context, r.day, r.time));
            }
            b.setStyle(style);
        } else {
            // Only a single-alert card takes the accent; colorValue returning 0 leaves the system
            // colour.
            int accent = ReminderSeries.colorValue(first.color);
            if (accent != 0) {
                b.setColor(accent);
            }
        }
        // In a group whose alerts come only from the summary, the card itself stays quiet.
        if (softSync || (!muted && !detached)) {
            b.setGroup(GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        // The full-screen target is the over-lock cover, which carries the background-start
        // options from cover().
        if (detached) b.setFullScreenIntent(cover(context, session, true), true);
        // On Android 12 and later this shows the card at once when it backs a foreground service,
        // instead of the system's short delay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return b.build();
    }

    /**
     * Test alerts open their day, others the event. The "once/" prefix keeps this stop session
     * apart from live sessions, and the card dismisses itself when tapped or after 300000 ms,
     * which is five minutes.
     */
    static Notification fallback(Context context, AgendaAlarmService.Alert r, boolean group) {
        PendingIntent open = r.test ? AgendaReminders.openDay(context, r.day)
                : AgendaReminders.openEvent(context, r.id, r.day);
        PendingIntent stop = stop(context, "once/" + r.key);
        Notification pub = card(context, AgendaAlarmService.CHANNEL, "World Calendars",
                AppLanguage.string(context, R.string.wc_agenda_alarm), open, stop,
                AppLanguage.string(context, R.string.wc_dismiss))
                .setVisibility(Notification.VISIBILITY_PUBLIC).build();
        Notification.Builder b = card(context, AgendaAlarmService.CHANNEL, r.title,
                AgendaReminders.displayWhen(context, r.day, r.time),
                open, stop, AppLanguage.string(context, R.string.wc_dismiss))
                .setPublicVersion(pub)
                .setAutoCancel(true).setTimeoutAfter(300000L);
        int accent = ReminderSeries.colorValue(r.color);
        if (accent != 0) {
            b.setColor(accent);
        }
        // Grouping is left to the caller here, unlike live(), which decides from the channel
        // state.
        if (group) {
            b.setGroup(GROUP).setGroupAlertBehavior(Notification.GROUP_ALERT_SUMMARY);
        }
        return b.build();
    }
}
