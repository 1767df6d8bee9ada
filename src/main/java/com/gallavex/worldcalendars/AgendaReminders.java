/*
 * Keeps local agenda reminders in step with a plan handed in as JSON. replace parses and stores
 * the plan on a single background thread, honours committed delivery decisions, prunes stale
 * ledger entries and rearms alarms, while restore replays the stored plan. One preferences file is
 * shared by both paths: each series has a ledger integer holding the last handled epoch day, so an
 * occurrence is not delivered twice. The file also holds the last armed times and time zone.
 * Ledger updates must precede schedule, which reads the ledger to pick each series' next unhandled
 * occurrence. Posted notices carry open and dismiss intents whose target is a URI, which dismiss
 * and routeFrom read back.
 */
package com.gallavex.worldcalendars;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.time.format.FormatStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONException;

/**
 * replace and restore both run their work on queue, so their ledger reads and commits happen one
 * at a time.
 */
final class AgendaReminders {
    static final String FIRE = "com.gallavex.worldcalendars.FIRE_AGENDA_REMINDER";
    static final String FIRE_CLOCK = "com.gallavex.worldcalendars.FIRE_AGENDA_CLOCK";
    static final String TEST_CLOCK = "com.gallavex.worldcalendars.TEST_AGENDA_CLOCK";
    static final String OPEN = "com.gallavex.worldcalendars.OPEN_AGENDA_REMINDER";
    private static final String DISMISS = "com.gallavex.worldcalendars.DISMISS_AGENDA_REMINDER";
    static final int REQUEST_NOTIFICATIONS = 306;
    static final String CHANNEL = "agenda_reminders";
    private static final String TAG = "WorldCalendarsAgenda";
    /**
     * Set by markPermissionAsked; status uses it to tell "prompt" from "denied" when the runtime
     * permission is missing.
     */
    private static final String ASKED = "asked";
    /**
     * Earliest due time across both lanes as last written by schedule; once it has passed,
     * schedule may deliver a missed occurrence.
     */
    private static final String NEXT = "next_alarm";
    /**
     * Zone ID at the last arming; catch-up delivery happens only while the current zone still
     * matches it.
     */
    private static final String ZONE = "zone";
    /**
     * Sentinel for "nothing pending": Math.min with any real due time yields that time, and as the
     * default for NEXT it is never <= now, so a fresh install never triggers catch-up.
     */
    private static final long NONE = Long.MAX_VALUE;
    static final ExecutorService queue = Executors.newSingleThreadExecutor();

    /**
     * Receives false for a null or oversized payload or any failure on the queue, and true once
     * the new plan has been scheduled.
     */
    static interface SyncResult {
        void complete(boolean succeeded);
    }

    /**
     * Holds ASKED, the armed times, ZONE and the per-series ledger integers; replace treats keys
     * starting with "event/" as ledger entries.
     */
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("agenda-reminder-state", Context.MODE_PRIVATE);
    }

    static void markPermissionAsked(Context context) {
        prefs(context).edit().putBoolean(ASKED, true).apply();
    }

    static String status(Context context) {
        return status(context, CHANNEL);
    }

    /**
     * Returns "prompt", "denied" or "granted". From API 33 a missing POST_NOTIFICATIONS grant
     * gives "prompt" until markPermissionAsked has run and "denied" afterwards. Otherwise app
     * notifications must be enabled and the channel must not be set to IMPORTANCE_NONE; a channel
     * the user blocked therefore reads "denied".
     */
    static String status(Context context, String channel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            return prefs(context).getBoolean(ASKED, false) ? "denied" : "prompt";
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel value = manager.getNotificationChannel(channel);
        boolean allowed = manager.areNotificationsEnabled()
                && (value == null
                        || value.getImportance() != NotificationManager.IMPORTANCE_NONE);
        return allowed ? "granted" : "denied";
    }

    /**
     * Convenience form with no decisions and a callback that ignores the absence signal.
     */
    static void replace(Context context, String groupsJson, SyncResult result) {
        replace(context, groupsJson, "[]", result, ignored -> { });
    }

    /**
     * A later series with the same id replaces an earlier one.
     */
    private static Map<String, ReminderSeries> byId(List<ReminderSeries> groups) {
        Map<String, ReminderSeries> map = new HashMap<>();
        for (ReminderSeries group : groups) map.put(group.id, group);
        return map;
    }

    static void replace(
            Context context,
            String groupsJson,
            String decisionsJson,
            SyncResult result,
            Consumer<Boolean> onMissedNoticeAbsence
    ) {
        // This check runs on the caller's thread, so the result completes synchronously and
        // nothing is queued.
        if (groupsJson == null || groupsJson.length() > ReminderStore.MAX_JSON_CHARS) {
            result.complete(false);
            return;
        }
        queue.execute(() -> {
            try {
                List<ReminderSeries> groups = ReminderStore.parse(groupsJson);
                List<ReminderDecision> decisions = ReminderDecision.parse(decisionsJson);
                // Keep only stored decisions that the previously armed plan had scheduled.
                Map<String, ReminderSeries> after = byId(groups);
                SharedPreferences preferences = prefs(context);
                Map<String, ReminderSeries> before;
                List<ReminderDecision> decisionsBeforeAbsence;
                try {
                    ReminderStore.Plan armed = ReminderStore.readPlan(context);
                    before = byId(armed.groups);
                    decisionsBeforeAbsence = ReminderDecision.parse(armed.decisions);
                    // Copied into a local because before is reassigned in the catch, and the
                    // lambda below needs an effectively final variable.
                    Map<String, ReminderSeries> armedGroups = before;
                    // A stored decision survives only when previouslyScheduled accepts the armed
                    // series and the incoming series under the decision's id for that day.
                    decisionsBeforeAbsence.removeIf(decision -> !ReminderDecision.previouslyScheduled(
                            armedGroups.get(decision.id), after.get(decision.id), decision.day
                    ));
                } catch (IOException | IllegalArgumentException | JSONException ignored) {
                    before = Collections.emptyMap();
                    decisionsBeforeAbsence = Collections.emptyList();
                }
                // Old committed decisions are applied against the incoming series before the
                // stored plan is overwritten; their completeness result is not used.
                handleDecisions(
                        context,
                        decisionsBeforeAbsence,
                        after,
                        preferences,
                        true
                );
                // Persist the incoming plan before any classification or alarm registration.
                ReminderStore.write(context, groups, decisions.isEmpty() ? "[]" : decisionsJson);
                MissedAlarmNotices.reconcile(context, groups);
                HashSet<String> active = new HashSet<>();
                for (ReminderSeries group : groups) active.add(group.ledgerKey);
                // Drop ledger entries of series that are no longer present.
                SharedPreferences.Editor purge = preferences.edit();
                // Iterates a snapshot of the keys; removals go through the editor, so the loop is
                // unaffected.
                for (String key : preferences.getAll().keySet()) {
                    if (key.startsWith("event/") && !active.contains(key)) purge.remove(key);
                }
                // apply updates the in-memory values at once, so the reads in handleDecisions and
                // schedule below already see the removals.
                purge.apply();
                // Runs after the purge so the ledger values it commits are not removed again.
                boolean fullySettled = handleDecisions(context, decisions, after, preferences, true);
                // Passing the old series as prior limits catch-up to occurrences the previous plan
                // had scheduled.
                schedule(context, groups, true, before);
                // The caller hears success before the absence callback, which only ever receives
                // false, and only when a decision needing delivery was not delivered.
                result.complete(true);
                if (!fullySettled) onMissedNoticeAbsence.accept(false);
            } catch (Exception exception) {
                NativeDiagnostics.record(context, NativeDiagnostics.Code.ALARM_SYNC_FAILED);
                Log.w(TAG, "Could not synchronize local reminders.");
                result.complete(false);
            }
        });
    }

    /** True when every instance either required no delivery or had its committed classification honoured. */
    private static boolean handleDecisions(
            Context context,
            List<ReminderDecision> decisions,
            Map<String, ReminderSeries> activeSeries,
            SharedPreferences preferences,
            boolean foreground
    ) throws IOException {
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        boolean complete = true;
        for (ReminderDecision decision : decisions) {
            ReminderSeries active = activeSeries.get(decision.id);
            // Decisions that do not match a due occurrence are skipped, but one asking for an
            // immediate notice still marks the result incomplete.
            if (!decision.matchesDue(active, now, zone)) {
                if (decision.notifyNow) complete = false;
                continue;
            }
            // Integer.MIN_VALUE means the series was never handled, so every decision day passes
            // the next check.
            int handled = preferences.getInt(active.ledgerKey, Integer.MIN_VALUE);
            // A ledger at or beyond the decision day means the occurrence was already handled; it
            // counts as complete. Example: ledger 19800 and decision day 19800 is skipped.
            if (handled >= decision.day) continue;
            // Record the decision durably before delivering anything.
            if (!preferences.edit().putInt(active.ledgerKey, decision.day).commit()) {
                throw new IOException("Could not persist reminder decision");
            }
            // Decisions without notifyNow only advance the ledger.
            if (!decision.notifyNow) continue;
            boolean delivered = decision.appliesTo(active, now, zone);
            if (delivered) {
                // ISO-8601 day text, used in the notice tag and by displayWhen.
                String day = LocalDate.ofEpochDay(decision.day).toString();
                try {
                    if (active.alarm) {
                        // Alarm-style series need the alarm service channel granted; otherwise the
                        // occurrence stays undelivered while the ledger remains advanced.
                        if ("granted".equals(status(context, AgendaAlarmService.CHANNEL))) {
                            AgendaAlarmService.deliver(
                                    context,
                                    active.id,
                                    day,
                                    active.title,
                                    active.displayTime,
                                    active.color,
                                    active.minutes,
                                    foreground
                            );
                        } else delivered = false;
                    } else delivered = post(
                            context,
                            active.id,
                            day,
                            active.title,
                            active.displayTime,
                            active.color,
                            false
                    );
                } catch (RuntimeException ignored) {
                    // A runtime failure while posting counts as undelivered; the ledger is not
                    // rolled back.
                    delivered = false;
                }
            }
            if (!delivered) {
                complete = false;
            }
        }
        return complete;
    }

    /**
     * Runs as a foreground restore.
     */
    static void restore(Context context, Runnable completion) {
        restore(context, completion, true);
    }

    /**
     * Replays the stored plan and rearms alarms. completion runs in finally, so it runs even when
     * reading or scheduling fails.
     */
    static void restore(Context context, Runnable completion, boolean foreground) {
        queue.execute(() -> {
            try {
                ReminderStore.Plan plan = ReminderStore.readPlan(context);
                handleDecisions(
                        context,
                        ReminderDecision.parse(plan.decisions),
                        byId(plan.groups),
                        prefs(context),
                        foreground
                );
                // With no prior map, catch-up does not require the occurrence to have been
                // previously scheduled.
                schedule(context, plan.groups, foreground);
            } catch (Exception exception) {
                NativeDiagnostics.record(context, NativeDiagnostics.Code.ALARM_RESTORE_FAILED);
                Log.w(TAG, "Could not restore local reminders.");
            } finally {
                if (completion != null) completion.run();
            }
        });
    }

    private static void schedule(Context context, List<ReminderSeries> groups, boolean foreground) {
        schedule(context, groups, foreground, null);
    }

    /**
     * Each series is skipped unless its lane is permitted. For each remaining series it finds the
     * next unhandled occurrence and may deliver the one just before it. The earliest due time per
     * lane is tracked. Then each lane is armed or cancelled, and the times, zone and ledger
     * changes are committed together.
     */
    private static void schedule(
            Context context,
            List<ReminderSeries> groups,
            boolean foreground,
            Map<String, ReminderSeries> prior
    ) {
        SharedPreferences preferences = prefs(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // PendingIntent equality includes its action, so each lane is cancelled separately.
        PendingIntent notice = firingIntent(context, FIRE);
        PendingIntent clock = firingIntent(context, FIRE_CLOCK);
        long now = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        // Defaults to NONE, so restart is false until an earlier run has stored a time.
        long next = preferences.getLong(NEXT, NONE);
        boolean alarmsAllowed = "granted".equals(status(context));
        boolean exactAllowed = "granted".equals(status(context, AgendaAlarmService.CHANNEL));
        // Catch-up needs the stored earliest time to have passed and the zone to be unchanged.
        // After a move from Europe/Paris to Asia/Tokyo nothing is caught up; the stored zone is
        // then refreshed.
        boolean restart = next <= now && zone.getId()
                .equals(preferences.getString(ZONE, ""));
        SharedPreferences.Editor editor = preferences.edit();
        long nextNoticeDue = NONE;
        long nextClockDue = NONE;
        ReminderSeries nextClockSeries = null;
        int nextClockDay = 0;
        for (ReminderSeries group : groups) {
            // A series whose lane lacks permission gets no catch-up and no next alarm; if every
            // series is skipped, both lanes are cancelled below.
            if (group.alarm ? !exactAllowed : !alarmsAllowed) continue;
            int handled = preferences.getInt(group.ledgerKey, Integer.MIN_VALUE);
            // now + 1 looks only at occurrences due strictly after now; previousIndex is the
            // occurrence just before that one, or -1 when there is none.
            int index = group.firstAtOrAfter(now + 1L, handled, zone);
            int previousIndex = index - 1;
            String laneKey = group.alarm ? "next_clock_channel" : "next_notice_channel";
            // Lane-specific time of the last arming, falling back to the combined NEXT value when
            // the lane key is absent.
            long previous = preferences.getLong(laneKey, next);
            // Deliver the most recent unhandled occurrence that fell due since the
            // lane was last armed in the same time zone.
            if (restart && previousIndex >= 0
                    && group.days[previousIndex] > handled
                    && group.dueAt(previousIndex, zone) >= previous
                    && (prior == null || ReminderDecision.previouslyScheduled(
                            prior.get(group.id), group, group.days[previousIndex]
                    ))) {
                int day = group.days[previousIndex];
                String value = LocalDate.ofEpochDay(day).toString();
                if (group.alarm) {
                    long due = group.dueAt(previousIndex, zone);
                    AlarmDisplayReport.fired(context, due, false);
                    long age = now - due;
                    // 300000 ms is five minutes. A catch-up older than that is reported as a late
                    // fallback, and a timely one in the background as a background fallback.
                    boolean fallback = age >= 300000L;
                    if (fallback) AlarmDisplayReport.fallback(context, "late");
                    else if (!foreground) AlarmDisplayReport.fallback(context, "background");
                    AgendaAlarmService.deliver(
                            context,
                            group.id,
                            value,
                            group.title,
                            group.displayTime,
                            group.color,
                            group.minutes,
                            // Only a timely foreground delivery is passed on as such.
                            foreground && !fallback
                    );
                } else post(
                        context,
                        group.id,
                        value,
                        group.title,
                        group.displayTime,
                        group.color,
                        false
                );
                // Staged in the editor and committed with the lane times at the end; if that
                // commit fails, the same catch-up can be delivered again.
                editor.putInt(group.ledgerKey, day);
            }
            // index equal to days.length means the series has no future occurrence.
            if (index < group.days.length) {
                long due = group.dueAt(index, zone);
                if (group.alarm) {
                    // A strict comparison keeps the first series among those with equal due times.
                    if (due < nextClockDue) {
                        nextClockDue = due;
                        nextClockSeries = group;
                        nextClockDay = group.days[index];
                    }
                } else nextNoticeDue = Math.min(nextNoticeDue, due);
            }
        }
        // Withdraw the notice alarm when nothing is pending.
        if (nextNoticeDue == NONE) alarms.cancel(notice);
        else arm(alarms, nextNoticeDue, notice);
        if (nextClockSeries == null) {
            alarms.cancel(clock);
            AlarmDisplayReport.unscheduledEvent(context);
        } else {
            // The alarm-clock info opens the exact event and day that the clock lane will fire
            // for.
            PendingIntent show = openEvent(
                    context,
                    nextClockSeries.id,
                    LocalDate.ofEpochDay(nextClockDay).toString()
            );
            if (armClock(alarms, nextClockDue, clock, show)) {
                AlarmDisplayReport.scheduledEvent(context, nextClockDue);
            } else {
                // Without exact-alarm access the clock lane falls back to an inexact alarm, which
                // may fire late, and is reported as not scheduled.
                NativeDiagnostics.record(context, NativeDiagnostics.Code.EXACT_ALARM_FALLBACK);
                alarms.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        nextClockDue,
                        clock
                );
                AlarmDisplayReport.unscheduledEvent(context);
            }
        }
        // Stays NONE when both lanes are empty, so the next run does no catch-up.
        long earliest = Math.min(nextNoticeDue, nextClockDue);
        // commit is synchronous; a failure is only logged, leaving the previous times and any
        // staged ledger values unsaved.
        if (!editor.putLong("next_notice_channel", nextNoticeDue)
                .putLong("next_clock_channel", nextClockDue)
                .putString(ZONE, zone.getId())
                .putLong(NEXT, earliest)
                .commit()) {
            Log.w(TAG, "Could not persist the next reminder time.");
        }
    }

    /**
     * Request code 0 and no extras make the same action yield an equal PendingIntent, so arming
     * replaces that lane's earlier alarm and cancel matches it.
     */
    private static PendingIntent firingIntent(Context context, String action) {
        return PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ReminderReceiver.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Returns true only when setAlarmClock accepted the alarm; show is the intent the system
     * offers for the upcoming alarm clock.
     */
    private static boolean armClock(
            AlarmManager alarms,
            long due,
            PendingIntent action,
            PendingIntent show
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) return false;
        try {
            alarms.setAlarmClock(new AlarmManager.AlarmClockInfo(due, show), action);
            return true;
        } catch (SecurityException exception) {
            return false;
        }
    }

    /**
     * Arms a one-off alarm 15 seconds ahead. TEST_CLOCK differs from FIRE_CLOCK, so it does not
     * replace the real clock alarm. FLAG_UPDATE_CURRENT makes a repeated test carry the new dueAt
     * extra.
     */
    static boolean scheduleTestAlarm(Context context) {
        AgendaAlarmService.ensureChannel(context);
        if (!"granted".equals(status(context, AgendaAlarmService.CHANNEL))) return false;
        long due = System.currentTimeMillis() + 15_000L;
        PendingIntent action = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ReminderReceiver.class)
                        .setAction(TEST_CLOCK)
                        .putExtra("dueAt", due),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        boolean armed = armClock(
                context.getSystemService(AlarmManager.class),
                due,
                action,
                openDay(context, LocalDate.now().toString())
        );
        if (armed) AlarmDisplayReport.scheduledTest(context, due);
        return armed;
    }

    /**
     * Uses an exact alarm when allowed and falls back to an inexact one when exact alarms are
     * denied or refused.
     */
    private static void arm(AlarmManager alarms, long due, PendingIntent action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, action);
            return;
        }
        try {
            alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, action);
        } catch (SecurityException exception) {
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, due, action);
        }
    }

    /**
     * Called before each post. Creating an existing channel again updates its name and description
     * but keeps the user's importance setting.
     */
    static void ensureChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                AppLanguage.string(context, R.string.wc_agenda_reminders),
                NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription(AppLanguage.string(context, R.string.wc_reminder_channel));
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Uses id "test" with empty time and accent; post gives it notification id 2 and allows it to
     * alert on each repeat.
     */
    static void test(Context context) {
        post(
                context,
                "test",
                LocalDate.now().toString(),
                AppLanguage.string(context, R.string.wc_test_reminder),
                "",
                "",
                true
        );
    }

    /**
     * day is ISO yyyy-MM-dd and time ISO HH:mm or empty. "14:30" gives "14:30 · " plus the full
     * date with 24-hour display on, or a 12-hour form such as "2:30 PM" otherwise; DecimalStyle
     * renders the locale's digits.
     */
    static String displayWhen(Context context, String day, String time) {
        Locale locale = AppLanguage.locale(context);
        String date = LocalDate.parse(day).format(
                DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                        .withLocale(locale)
                        .withDecimalStyle(DecimalStyle.of(locale))
        );
        // An empty time yields the date alone.
        if (time.isEmpty()) return date;
        // The time follows the current locale and the device 24-hour setting.
        String pattern = DateFormat.getBestDateTimePattern(
                locale,
                AppLanguage.device24Hour(context) ? "Hm" : "hm"
        );
        String text = LocalTime.parse(time).format(
                DateTimeFormatter.ofPattern(pattern, locale)
                        .withDecimalStyle(DecimalStyle.of(locale))
        );
        return text + " · " + date;
    }

    /**
     * Returns false without posting unless notifications are granted. The tag id/day plus id 1, or
     * 2 for tests, makes a repost of the same occurrence replace the earlier one, and
     * dismissNotice cancels by that same pair.
     */
    private static boolean post(
            Context context,
            String id,
            String day,
            String title,
            String time,
            String accent,
            boolean test
    ) {
        ensureChannel(context);
        if (!"granted".equals(status(context))) {
            return false;
        }
        // Both intents use request code 0 but carry the occurrence URI as data, and data takes
        // part in intent equality, so each occurrence gets its own PendingIntent.
        PendingIntent open = openTarget(context, id, day, test);
        PendingIntent dismiss = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, ReminderReceiver.class)
                        .setAction(DISMISS)
                        .setData(ReminderTarget.uri(id, day, test)),
                PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Action openAction = new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_menu_view),
                test
                        ? AppLanguage.string(context, R.string.wc_view_reminder)
                        : AppLanguage.string(context, R.string.wc_view_event),
                open
        ).build();
        Notification.Action dismissAction = new Notification.Action.Builder(
                Icon.createWithResource(context, android.R.drawable.ic_menu_close_clear_cancel),
                AppLanguage.string(context, R.string.wc_dismiss),
                dismiss
        ).build();
        // Shown on a secure lock screen instead of the private content, so the event title is not
        // exposed there.
        Notification publicVersion = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_agenda_reminder)
                .setContentTitle("World Calendars")
                .setContentText(AppLanguage.string(context, R.string.wc_agenda_reminder))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(open)
                .addAction(dismissAction)
                .build();
        // setOnlyAlertOnce is set only for real notices, so replacing an existing notice does not
        // sound again.
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_agenda_reminder)
                .setContentTitle(title)
                .setColor(ReminderSeries.colorValue(accent))
                .setContentText(
                        test
                                ? AppLanguage.string(context, R.string.wc_reminders_enabled)
                                : displayWhen(context, day, time)
                )
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setAutoCancel(true)
                .setOnlyAlertOnce(!test)
                .setContentIntent(open)
                .setDeleteIntent(dismiss)
                .addAction(openAction)
                .addAction(dismissAction)
                .build();
        String tag = id + "/" + day;
        context.getSystemService(NotificationManager.class).notify(
                tag,
                test ? 2 : 1,
                notification
        );
        AgendaNoticeInbox.posted(context, id, day, title, time, accent, test);
        return true;
    }

    /**
     * Returns true for any DISMISS intent, even one whose target cannot be parsed, so the caller
     * treats it as consumed.
     */
    static boolean dismiss(Context context, Intent intent) {
        if (intent == null || !DISMISS.equals(intent.getAction())) return false;
        ReminderTarget target = ReminderTarget.parse(intent.getData(), true);
        if (target != null && target.id != null) dismissNotice(
                context,
                target.id,
                target.day,
                target.test
        );
        return true;
    }

    static void dismissNotice(Context context, String id, String day, boolean test) {
        // A test notice is cancelled only under the id "test", matching how test posts it.
        if (!ReminderTarget.validDay(day) || !ReminderSeries.validId(id)
                || (test && !"test".equals(id))) return;
        context.getSystemService(NotificationManager.class).cancel(
                id + "/" + day,
                test ? 2 : 1
        );
        AgendaNoticeInbox.dismissed(id, day, test);
    }

    private static ComponentName entry(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".ReminderEntry");
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing instance of the entry activity instead of
     * stacking a new one.
     */
    static Intent eventIntent(Context context, String id, String day, boolean test) {
        return new Intent(OPEN)
                .setComponent(entry(context))
                .setData(ReminderTarget.uri(id, day, test))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    private static PendingIntent openTarget(Context context, String id, String day, boolean test) {
        return PendingIntent.getActivity(
                context,
                0,
                eventIntent(context, id, day, test),
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    static PendingIntent openEvent(Context context, String id, String day) {
        return openTarget(context, id, day, false);
    }

    static PendingIntent openDay(Context context, String day) {
        // A null id targets the day rather than a single event.
        return openTarget(context, null, day, false);
    }

    static String routeFrom(Context context, Intent intent) {
        if (intent == null || !OPEN.equals(intent.getAction())) return null;
        // Whether the intent was addressed to the app's own entry component is passed to the
        // parser; the route is returned as JSON, or null when it cannot be parsed.
        boolean internal = entry(context).equals(intent.getComponent());
        ReminderTarget target = ReminderTarget.parse(intent.getData(), internal);
        return target == null ? null : target.json();
    }
}
