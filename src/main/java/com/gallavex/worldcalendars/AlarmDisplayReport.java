/*
 * Keeps one diagnostic row in private preferences about the latest alarm delivery and turns it
 * into a localized report. scheduledTest, fired and immediate open a new row through start, which
 * clears the previous row's per-delivery fields. captureDelivery then stores the delivery time and
 * snapshots of the screen, display settings and Do Not Disturb state. posted, accepted/drawn and
 * fallback add to that row only after "delivered" exists, and stage observations must carry the
 * session that posted bound. Values are saved as fixed English text, and phrase maps them to
 * localized strings only when read builds the report. The recording and reading methods are
 * synchronized on the class and catch RuntimeException.
 */
package com.gallavex.worldcalendars;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateFormat;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Explains what Agenda knows about the last alarm delivery: when it fired,
 * how it was posted and shown, and the display settings at that time. A
 * future event is described only by its stored pending due time.
 */
final class AlarmDisplayReport {
    /**
     * Name of the private preference file that holds both the pending due times and the single
     * delivery row.
     */
    private static final String STORE = "agenda_last_alarm_display";
    /**
     * Codes stored under "kind". NONE means no row has been started, and read then reports only
     * the pending event.
     */
    private static final int NONE = 0;
    private static final int TEST = 1;
    private static final int EVENT = 2;
    private static final int IMMEDIATE = 3;
    /**
     * Codes stored under "post". NO_POST is what read sees when posted never ran for the current
     * row.
     */
    private static final int NO_POST = 0;
    private static final int FULL = 1;
    private static final int OVERLAY = 2;
    private static final int STANDARD = 3;
    /**
     * Grace window read gives a due time before it reports lateness. With a due time of
     * 10:00:00.000, a read at 10:00:04.999 still says next or waiting, and one at 10:00:05.001
     * says late or no callback.
     */
    private static final long RECEIVER_GRACE_MS = 5000L;
    /**
     * Parses displaySettings output. Groups 1 to 3 are on/off, allowed/denied and the importance
     * label, and the optional group 4 is the trailing advice sentence. The label cannot contain a
     * period, so the first ". " ends it.
     */
    private static final Pattern STORED_SETTINGS =
            Pattern.compile("Lock display (on|off), full-screen access (allowed|denied), display channel ([^.]+)\\.(?: (.*))?");

    /** Session of the posted notification that later stage observations must match. */
    private static String postedSession;

    /**
     * Static-only holder; never instantiated.
     */
    private AlarmDisplayReport() { }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Writes the new kind and due time and removes every per-delivery field, so a row never mixes
     * data from two deliveries. The pending keys are kept. The caller must apply the returned
     * editor.
     */
    private static SharedPreferences.Editor start(SharedPreferences p, int kind, long due) {
        /* A new delivery row forgets the previous posting session. */
        postedSession = null;
        return p.edit().putInt("kind", kind).putLong("due", due)
                .remove("delivered").remove("fireScreen").remove("postScreen")
                .remove("post").remove("fsiEver").remove("stage")
                .remove("reason").remove("settings").remove("dnd");
    }

    /**
     * Starts a row at once, so a test that never reaches its receiver still shows as waiting or no
     * callback. pendingTest lets fired reject stale test alarms.
     */
    static synchronized void scheduledTest(Context c, long due) {
        try {
            SharedPreferences p = prefs(c);
            start(p, TEST, due).putLong("pendingTest", due).apply();
        } catch (RuntimeException ignored) { /* diagnostics must not change alarms */ }
    }

    /**
     * Writes only a positive due time that differs from the stored one. It leaves the current
     * delivery row untouched.
     */
    static synchronized void scheduledEvent(Context c, long due) {
        try {
            SharedPreferences p = prefs(c);
            if (due > 0 && p.getLong("pendingEvent", 0L) != due) {
                p.edit().putLong("pendingEvent", due).apply();
            }
        } catch (RuntimeException ignored) { /* diagnostics must not change alarms */ }
    }

    /**
     * Removes only the pending event; an already recorded delivery stays readable.
     */
    static synchronized void unscheduledEvent(Context c) {
        try {
            SharedPreferences p = prefs(c);
            if (p.contains("pendingEvent")) p.edit().remove("pendingEvent").apply();
        } catch (RuntimeException ignored) { /* diagnostics must not change alarms */ }
    }

    /**
     * Records a delivery once per kind and due time. Returns false for a test
     * alarm that no longer matches the pending test, or when recording fails.
     */
    static synchronized boolean fired(Context c, long due, boolean isTest) {
        try {
            SharedPreferences p = prefs(c);
            int kind = isTest ? TEST : EVENT;
            long pendingTest = p.getLong("pendingTest", 0L);
            // With a pending test of 0, any test due time is accepted. Otherwise a test alarm
            // whose due time differs is stale and is not recorded.
            if (isTest && pendingTest != 0L && pendingTest != due) return false;
            // A repeat delivery of the same kind and due time returns true without overwriting, so
            // the first delivery time and snapshots are kept.
            boolean sameDuplicate = p.getInt("kind", NONE) == kind
                    && p.getLong("due", 0L) == due
                    && p.contains("delivered");
            if (sameDuplicate) return true;
            SharedPreferences.Editor editor =
                    start(p, kind, due);
            if (isTest) {
                editor.remove("pendingTest");
            } else if (p.getLong("pendingEvent", 0L) == due) {
                editor.remove("pendingEvent");
            }
            // captureDelivery applies the editor, so start's removals and the new snapshot are
            // committed in one write.
            captureDelivery(c, editor);
            return true;
        } catch (RuntimeException ignored) {
            return false; /* an alarm receiver must never fail in diagnostics */
        }
    }

    /**
     * Uses the current time as the due time; read gives IMMEDIATE rows the started wording with no
     * separate due time.
     */
    static synchronized void immediate(Context c) {
        try {
            captureDelivery(c,
                    start(prefs(c), IMMEDIATE, System.currentTimeMillis()));
        } catch (RuntimeException ignored) { /* keep the user's alarm alive */ }
    }

    private static void captureDelivery(Context c, SharedPreferences.Editor e) {
        // "delivered" is the marker that posted, observed, fallback and read check before trusting
        // the row.
        e.putLong("delivered", System.currentTimeMillis())
                .putString("fireScreen", screen(c))
                .putString("settings", displaySettings(c))
                .putString("dnd", dnd(c))
                .apply();
    }

    /** Records how the notification of the delivered alarm was posted and binds its session. */
    static synchronized void posted(Context c, String session, boolean withFullScreen,
                                    boolean overlayMode) {
        try {
            SharedPreferences p = prefs(c);
            // A post that arrives before any delivery is recorded is ignored.
            if (!p.contains("delivered")) return;
            if (session == null) return;
            // The first non-null session binds. A different session is ignored until start resets
            // the binding for the next row.
            if (postedSession != null && !postedSession.equals(session)) return;
            postedSession = session;
            // A full-screen post takes precedence over overlay mode. fsiEver stays true once any
            // post of this row used full screen, and settings and dnd are overwritten with
            // posting-time values.
            p.edit().putInt("post", withFullScreen ? FULL
                            : overlayMode ? OVERLAY : STANDARD)
                    .putBoolean("fsiEver", withFullScreen || p.getBoolean("fsiEver", false))
                    .putString("postScreen", screen(c))
                    .putString("settings", displaySettings(c))
                    .putString("dnd", dnd(c))
                    .apply();
        } catch (RuntimeException ignored) { /* diagnostics must not change alarms */ }
    }

    static void accepted(Context c, String session) {
        observed(c, session, 1);
    }

    static void drawn(Context c, String session) {
        observed(c, session, 2);
    }

    /**
     * postedSession is held only in memory, so observations are dropped until posted binds a
     * session. The stage only rises: drawn (2) followed by accepted (1) leaves 2.
     */
    private static synchronized void observed(Context c, String session, int stage) {
        try {
            if (session == null || !session.equals(postedSession)) return;
            SharedPreferences p = prefs(c);
            if (p.contains("delivered") && p.getInt("stage", 0) < stage) {
                p.edit().putInt("stage", stage).apply();
            }
        } catch (RuntimeException ignored) { /* diagnostics must not change alarms */ }
    }

    static synchronized void fallback(Context c, String reason) {
        try {
            String key;
            // A null reason throws inside the switch and is swallowed. Unrecognized codes store
            // the looping-playback text. Each stored sentence must match a phrase case exactly.
            switch (reason) {
                case "background": key = "Background ringing was unavailable."; break;
                case "late": key = "The alarm arrived outside its ringing window."; break;
                case "tone": key = "Choose an audible alarm tone."; break;
                case "audio": key = "The alarm player could not start."; break;
                case "focus": key = "Android did not grant audio focus."; break;
                case "channel": key = "Check the sound and importance of the Agenda alarms notification channel."; break;
                case "notifications": key = "Android alarm notifications are disabled."; break;
                default: key = "Looping alarm playback was unavailable."; break;
            }
            SharedPreferences p = prefs(c);
            // Fallback reasons are kept only for a recorded delivery; the last call wins.
            if (p.contains("delivered")) p.edit().putString("reason", key).apply();
        } catch (RuntimeException ignored) { /* keep the fallback path running */ }
    }

    /**
     * The returned strings are phrase keys, for example "non-interactive, locked".
     */
    private static String screen(Context c) {
        try {
            PowerManager pm = c.getSystemService(PowerManager.class);
            KeyguardManager km = c.getSystemService(KeyguardManager.class);
            if (pm == null || km == null) return "state unavailable";
            return (pm.isInteractive() ? "interactive" : "non-interactive") + ", "
                    + (km.isKeyguardLocked() ? "locked" : "unlocked");
        } catch (RuntimeException ignored) { return "state unavailable"; }
    }

    /**
     * Only the first failing check adds advice, in this order: app notifications, lock display,
     * full-screen access, then channel importance. With the display off and the channel at low,
     * only the lock-screen advice is added. A missing channel never adds importance advice.
     */
    private static String displaySettings(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return "Android alarm settings unavailable.";
            NotificationChannel channel = nm.getNotificationChannel(AlarmCards.CONTROLS_CHANNEL);
            String importance = (channel == null) ? "not yet created"
                    : importanceLabel(channel.getImportance());
            boolean display = AlarmPresentationSettings.enabled(c);
            boolean fullScreen = AlarmPresentationSettings.allowed(c);
            String ancestry = "Lock display " + (display ? "on" : "off")
                    + ", full-screen access " + (fullScreen ? "allowed" : "denied")
                    + ", display channel " + importance + ".";
            if (!nm.areNotificationsEnabled()) {
                return ancestry + " Allow app notifications in Android.";
            }
            if (!display) return ancestry + " Enable Full-screen alarms on lock screen.";
            if (!fullScreen) {
                return ancestry + " Open Full-screen alarm settings and allow access.";
            }
            if (channel != null && channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
                return ancestry + " Set Ringing alarm controls to High.";
            }
            return ancestry;
        } catch (RuntimeException ignored) { return "Android alarm settings unavailable."; }
    }

    /**
     * Labels double as phrase keys; any importance outside the six listed values reads as
     * "unknown".
     */
    private static String importanceLabel(int importance) {
        switch (importance) {
            case NotificationManager.IMPORTANCE_NONE: return "blocked";
            case NotificationManager.IMPORTANCE_MIN: return "min";
            case NotificationManager.IMPORTANCE_LOW: return "low";
            case NotificationManager.IMPORTANCE_DEFAULT: return "default";
            case NotificationManager.IMPORTANCE_HIGH: return "high";
            case NotificationManager.IMPORTANCE_MAX: return "max";
            default: return "unknown";
        }
    }

    /**
     * Returns "off", "on", "unknown" or the hiding sentence. read and dndHidesAlarm match these
     * exact strings.
     */
    private static String dnd(Context c) {
        NotificationManager nm;
        int filter;
        try {
            nm = c.getSystemService(NotificationManager.class);
            if (nm == null) return "unknown";
            filter = nm.getCurrentInterruptionFilter();
            if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) return "off";
            if (filter == NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                return "unknown";
            }
            // Before Android R, no consolidated policy is queried, so any active filter is
            // reported as plain "on".
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "on";
        } catch (RuntimeException ignored) { return "unknown"; }
        NotificationManager.Policy policy;
        try {
            policy = nm.getConsolidatedNotificationPolicy();
        } catch (RuntimeException ignored) { return "on"; }
        try {
            NotificationChannel channel =
                    nm.getNotificationChannel(AlarmCards.CONTROLS_CHANNEL);
            // Falls back to the service channel when the controls channel is missing or blocked;
            // that channel's bypass flag decides the result.
            if (channel == null || channel.getImportance()
                    == NotificationManager.IMPORTANCE_NONE) {
                channel = nm.getNotificationChannel(AgendaAlarmService.CHANNEL);
            }
            /* Alarms are intercepted by "none", or by priority mode without the alarms category. */
            boolean alarmInterceptable =
                    filter == NotificationManager.INTERRUPTION_FILTER_NONE
                            || filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                            && policy != null
                            && (policy.priorityCategories
                            & NotificationManager.Policy.PRIORITY_CATEGORY_ALARMS) == 0;
            // The check that suppressedVisualEffects is not negative excludes
            // SUPPRESSED_EFFECTS_UNSET (-1), whose bits would otherwise all test as set.
            if (alarmInterceptable && channel != null && !channel.canBypassDnd()
                    && policy != null && policy.suppressedVisualEffects >= 0
                    && (policy.suppressedVisualEffects
                    & NotificationManager.Policy.SUPPRESSED_EFFECT_FULL_SCREEN_INTENT) != 0) {
                return "hides full-screen alerts for intercepted alarms";
            }
            return "on";
        } catch (RuntimeException ignored) { return "unknown"; }
    }

    /** Whether Do Not Disturb currently hides full-screen alerts of the alarm. */
    static boolean dndHidesAlarm(Context c) {
        // Relies on the hiding sentence being the only dnd result that starts with "hides ".
        return dnd(c).startsWith("hides ");
    }

    /** Stored values are stable English; they are localized only when read. */
    private static String phrase(Context c, String canonical) {
        // An empty value stays empty, and any text not listed maps to the unknown string. Changing
        // an English literal in the recording methods without the matching case here makes the
        // report say unknown.
        int id;
        switch (canonical) {
            case "": return "";
            case "interactive, locked": id = R.string.wc_alarm_screen_0; break;
            case "interactive, unlocked": id = R.string.wc_alarm_screen_1; break;
            case "non-interactive, locked": id = R.string.wc_alarm_screen_2; break;
            case "non-interactive, unlocked": id = R.string.wc_alarm_screen_3; break;
            case "state unavailable": id = R.string.wc_alarm_state_unknown; break;
            case "hides full-screen alerts for intercepted alarms":
                id = R.string.wc_alarm_dnd_hides; break;
            case "unknown": id = R.string.wc_state_unknown; break;
            case "allowed": id = R.string.wc_state_allowed; break;
            case "denied": id = R.string.wc_state_denied; break;
            case "min": id = R.string.wc_state_min; break;
            case "low": id = R.string.wc_state_low; break;
            case "default": id = R.string.wc_state_default; break;
            case "high": id = R.string.wc_state_high; break;
            case "max": id = R.string.wc_state_max; break;
            case "blocked": id = R.string.wc_state_blocked; break;
            case "not yet created": id = R.string.wc_state_uncreated; break;
            case "on": id = R.string.wc_state_on; break;
            case "off": id = R.string.wc_state_off; break;
            case "Android alarm notifications are disabled.":
                id = R.string.wc_enable_app_notifications; break;
            case "Check the sound and importance of the Agenda alarms notification channel.":
                id = R.string.wc_alarm_importance; break;
            case "Allow app notifications in Android.":
                id = R.string.wc_alarm_request_notifications; break;
            case "Enable Full-screen alarms on lock screen.":
                id = R.string.wc_alarm_enable_lockscreen; break;
            case "Set Ringing alarm controls to High.":
                id = R.string.wc_alarm_controls_high; break;
            case "Open Full-screen alarm settings and allow access.":
                id = R.string.wc_alarm_open_fullscreen; break;
            case "Looping alarm playback was unavailable.":
                id = R.string.wc_alarm_loop; break;
            case "Background ringing was unavailable.":
                id = R.string.wc_alarm_background; break;
            case "The alarm player could not start.":
                id = R.string.wc_alarm_player; break;
            case "Android did not grant audio focus.":
                id = R.string.wc_alarm_focus; break;
            case "The alarm arrived outside its ringing window.":
                id = R.string.wc_alarm_too_late; break;
            case "Choose an audible alarm tone.":
                id = R.string.wc_alarm_tone; break;
            case "Android alarm settings unavailable.":
                id = R.string.wc_alarm_settings_unavailable; break;
            default: id = R.string.wc_state_unknown; break;
        }
        return AppLanguage.string(c, id);
    }

    /**
     * For example, "Lock display on, full-screen access denied, display channel high. Open
     * Full-screen alarm settings and allow access." yields on, denied and high for the snapshot,
     * with the advice appended. A value that does not match, such as the unavailable sentence, is
     * passed to phrase whole.
     */
    private static String describeSettings(Context c, String stored) {
        Matcher matcher = STORED_SETTINGS.matcher(stored);
        if (!matcher.matches()) return phrase(c, stored);
        String ancestry = AppLanguage.string(c, R.string.wc_settings_snapshot,
                phrase(c, matcher.group(1)), phrase(c, matcher.group(2)),
                phrase(c, matcher.group(3)));
        String reason = matcher.group(4);
        return reason == null ? ancestry : ancestry + " " + phrase(c, reason);
    }

    /**
     * A zero or negative time reads as unknown. Otherwise it uses the locale's best month-day-time
     * pattern, 24-hour or 12-hour per the device setting, locale digits and the system time zone.
     */
    private static String time(Context c, long ms) {
        if (ms <= 0) return phrase(c, "unknown");
        Locale locale = AppLanguage.locale(c);
        String skeleton = AppLanguage.device24Hour(c) ? "MMMdHms" : "MMMdhms";
        return DateTimeFormatter
                .ofPattern(DateFormat.getBestDateTimePattern(locale, skeleton), locale)
                .withDecimalStyle(DecimalStyle.of(locale))
                .format(Instant.ofEpochMilli(ms)
                        .atZone(ZoneId.systemDefault()));
    }

    static synchronized String read(Context c) {
        try {
            SharedPreferences p = prefs(c);
            int kind = p.getInt("kind", NONE);
            // With no delivery row, only the pending event is described: empty, next or late,
            // using the grace window.
            if (kind == NONE) {
                long next = p.getLong("pendingEvent", 0L);
                if (next == 0) return AppLanguage.string(c,
                        R.string.wc_report_empty);
                long now = System.currentTimeMillis();
                return AppLanguage.string(c,
                        now <= next + RECEIVER_GRACE_MS
                                ? R.string.wc_report_next
                                : R.string.wc_report_late, time(c, next));
            }
            String sequence = AppLanguage.string(c, kind == IMMEDIATE
                    ? R.string.wc_report_immediate
                    : kind == TEST ? R.string.wc_report_test
                    : R.string.wc_report_saved);
            long due = p.getLong("due", 0L);
            long delivered = p.getLong("delivered", 0L);
            // A started row without a delivery, such as a scheduled test, is still waiting within
            // the grace window and has no callback after it.
            if (delivered == 0) {
                long now = System.currentTimeMillis();
                return AppLanguage.string(c,
                        now <= due + RECEIVER_GRACE_MS
                                ? R.string.wc_report_waiting
                                : R.string.wc_report_nocallback,
                        sequence, time(c, due));
            }

            String firedScreen = p.getString("fireScreen", "state unavailable");
            List<String> sentences = new ArrayList<>();
            // Immediate rows report only the start time; other kinds report both the due and
            // delivered times.
            sentences.add(kind == IMMEDIATE
                    ? AppLanguage.string(c, R.string.wc_report_started,
                    sequence, time(c, delivered), phrase(c, firedScreen))
                    : AppLanguage.string(c, R.string.wc_report_delivered,
                    sequence, time(c, due), time(c, delivered),
                    phrase(c, firedScreen)));

            int stage = p.getInt("stage", 0);
            int posted = p.getInt("post", NO_POST);
            // The first matching case wins: drawn, accepted, full-screen requested, overlay,
            // standard, then not posted. For example, stage 0, fsiEver false and post OVERLAY
            // reports the overlay sentence.
            int resource = stage == 2 ? R.string.wc_report_focused
                    : stage == 1 ? R.string.wc_report_opened
                    : p.getBoolean("fsiEver", false)
                    ? R.string.wc_report_requested
                    : posted == OVERLAY ? R.string.wc_report_overlay
                    : posted == STANDARD ? R.string.wc_report_standard
                    : R.string.wc_report_no_post;
            sentences.add(AppLanguage.string(c, resource));
            // Defaults to the fire-time screen, so no extra sentence is added when posted never
            // ran or the screen state did not change.
            String postedScreen = p.getString("postScreen", firedScreen);
            if (!firedScreen.equals(postedScreen)) {
                sentences.add(AppLanguage.string(c, R.string.wc_report_last_post,
                        phrase(c, postedScreen)));
            }

            String reason = p.getString("reason", "");
            if (!reason.isEmpty()) sentences.add(phrase(c, reason));
            sentences.add(describeSettings(c,
                    p.getString("settings", "Android alarm settings unavailable.")));

            String dnd = p.getString("dnd", "unknown");
            // An unknown Do Not Disturb state is left out of the report rather than shown as
            // unknown.
            if (!"unknown".equals(dnd)) {
                sentences.add(AppLanguage.string(c, R.string.wc_report_dnd,
                        phrase(c, dnd)));
            }
            return String.join(" ", sentences);
        } catch (RuntimeException ignored) {
            // Any runtime failure while reading yields a single unavailable sentence.
            return AppLanguage.string(c, R.string.wc_report_unavailable);
        }
    }
}
