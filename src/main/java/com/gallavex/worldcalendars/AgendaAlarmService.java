/*
 * Runs agenda alarms as a foreground service that loops an alarm tone, keeps a live notification
 * up to date and may show a popup window or a full-screen cover, until a stop, a timeout, lost
 * audio focus or a failure ends the session. The static deliver, test and timedTest methods check
 * the notification permission and start the service with a PLAY intent that carries the alert
 * fields. Only test alerts start the service this way; other alerts go to fallback, which records
 * them as missed. onStartCommand gathers alerts into one session named by a random UUID and
 * promotes the service, then play() takes audio focus and a wake lock and starts AlarmAudio on its
 * own thread. The static fields active and stoppedAt let other components query, silence, read or
 * stop the session, and callers pass the session string they were given so a newer session is left
 * alone. finishSession tears down once and decides for each alert whether to post a fallback or
 * record a missed notice.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Foreground playback session for one or more simultaneous active alarms. */
public final class AgendaAlarmService extends Service {
    static final String CHANNEL = "agenda_alarms";
    static final String STOP = "com.gallavex.worldcalendars.STOP_AGENDA_ALARM";
    /**
     * Ring limit of five minutes; play() holds the wake lock 2 s past it and posts the auto-finish
     * at exactly this delay.
     */
    static final long MAX_RING_MS = 300_000;
    private static final String PLAY = "com.gallavex.worldcalendars.PLAY_AGENDA_ALARM";
    /**
     * foregroundId moves between FOREGROUND_ID, QUIET_ID (popup mode) and STANDBY_ID. FALLBACK_ID
     * is posted with alert.key as tag, so several fallbacks can exist side by side.
     */
    private static final int FOREGROUND_ID = 4211;
    private static final int FALLBACK_ID = 4213;
    private static final int QUIET_ID = 4214;
    private static final int STANDBY_ID = 4215;
    private static final AudioAttributes ATTRS = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
    /**
     * Set only after promotion and the permission and playback checks pass, and cleared in
     * finishSession; ringing() and every static accessor read it.
     */
    private static volatile AgendaAlarmService active;
    /**
     * elapsedRealtimeNanos of the last stop(); a PLAY intent whose queuedAt is at or before it is
     * treated as stale.
     */
    private static volatile long stoppedAt = -1;
    /**
     * Callbacks run by signal() when a session starts or ends or its presentation changes.
     */
    private static final Set<Runnable> listeners = new LinkedHashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by Alert.key so a repeated delivery is ignored; insertion order keeps notification and
     * popup lists in arrival order.
     */
    private final Map<String, Alert> alerts = new LinkedHashMap<>();
    private AlarmAudio sound;
    private AudioFocusRequest focus;
    private PowerManager.WakeLock wake;
    private boolean foreground;
    private boolean closed;
    /**
     * Replaced with a fresh UUID when a closed instance receives a new PLAY, which makes stale
     * session strings stop matching.
     */
    private String session = UUID.randomUUID().toString();
    private boolean coverPresented;
    private boolean standbyPresented;
    private int foregroundId;
    private BroadcastReceiver standbyReceiver;
    private AlarmPopupWindow popup;

    /**
     * Called before every delivery. Recreating an existing channel ID does not reset sound or
     * importance the user changed, and playbackSetting reads those later.
     */
    static void ensureChannel(Context c) {
        NotificationChannel channel = new NotificationChannel(CHANNEL, AppLanguage.string(c, R.string.wc_agenda_alarms),
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(AppLanguage.string(c, R.string.wc_alarm_channel));
        channel.setSound(Settings.System.DEFAULT_ALARM_ALERT_URI, ATTRS);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        c.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Convenience form with minutes -1, meaning no minute count was given.
     */
    static void deliver(Context c, String id, String day, String title, String time, String color, boolean test) {
        deliver(c, id, day, title, time, color, -1, test);
    }

    static void deliver(Context c, String id, String day, String title, String time, String color, int minutes, boolean test) {
        deliver(c, new Alert(id, day, title, time, color, false, true, minutes), test);
    }

    /**
     * Without notification permission the alert is only recorded as missed. Test alerts try the
     * service first, and anything else or any start failure ends in fallback.
     */
    private static void deliver(Context c, Alert alert, boolean test) {
        ensureChannel(c);
        if (!"granted".equals(AgendaReminders.status(c, CHANNEL))) {
            AlarmDisplayReport.fallback(c, "notifications");
            MissedAlarmNotices.record(c, alert);
            return;
        }
        if (test) {
            try {
                // minutes is sent as a long and read back with getLongExtra and cast to int.
                // queuedAt lets onStartCommand drop intents queued before a later stop().
                c.startForegroundService(new Intent(c, AgendaAlarmService.class)
                        .setAction(PLAY).putExtra("id", alert.id).putExtra("day", alert.day)
                        .putExtra("title", alert.title).putExtra("time", alert.time).putExtra("color", alert.color)
                        .putExtra("test", alert.test).putExtra("scheduled", alert.scheduled)
                        .putExtra("minutes", (long) alert.minutes)
                        .putExtra("queuedAt", SystemClock.elapsedRealtimeNanos()));
                return;
            } catch (IllegalStateException | SecurityException error) {
                AlarmDisplayReport.fallback(c, "background");
            }
        }
        fallback(c, alert);
    }

    static void test(Context c) {
        AlarmDisplayReport.immediate(c);
        deliver(c, new Alert("test-alarm", LocalDate.now().toString(),
                AppLanguage.string(c, R.string.wc_test_alarm), "", "", true), true);
    }

    static void timedTest(Context c) {
        deliver(c, new Alert("test-alarm", LocalDate.now().toString(),
                AppLanguage.string(c, R.string.wc_test_alarm), "", "", true, true), true);
    }

    static boolean ringing() { return active != null; }
    static void observe(Runnable callback) { listeners.add(callback); }
    static void unobserve(Runnable callback) { listeners.remove(callback); }
    /**
     * Iterates a copy so a callback may call unobserve on itself without a
     * ConcurrentModificationException.
     */
    private static void signal() { for (Runnable callback : new ArrayList<>(listeners)) callback.run(); }

    /**
     * Silences audio but keeps the session, its notification and its alerts. A null
     * expectedSession matches any session.
     */
    static void quietForStop(String expectedSession) {
        AgendaAlarmService current = active;
        if (current == null || current.closed || expectedSession != null && !current.session.equals(expectedSession)) return;
        if (current.sound != null) {
            current.sound.close();
            current.sound = null;
        }
    }

    /**
     * Returns a copy, so later changes to the live map are not seen; empty when nothing matches.
     */
    static List<Alert> snapshotForStop(String expectedSession) {
        AgendaAlarmService current = active;
        if (current == null || current.closed || expectedSession != null && !current.session.equals(expectedSession)) {
            return Collections.emptyList();
        }
        return new ArrayList<>(current.alerts.values());
    }

    /**
     * Needs an exact session match, so null never matches. Marking coverPresented makes later
     * updatePresentation calls keep the popup closed.
     */
    static List<Alert> alertsFor(String expectedSession) {
        AgendaAlarmService current = active;
        if (current == null || current.closed || !current.session.equals(expectedSession)) return Collections.emptyList();
        current.coverPresented = true;
        current.closePopup();
        return new ArrayList<>(current.alerts.values());
    }

    /**
     * Once a standby cover is accepted, the SCREEN_OFF receiver is no longer needed.
     */
    static void standbyCoverAccepted(String expectedSession) {
        AgendaAlarmService current = active;
        if (current != null && !current.closed && current.session.equals(expectedSession)) {
            current.standbyPresented = true;
            current.endStandbyWatch();
        }
    }

    /**
     * Opens the cover only over a focused, unlocked, interactive activity. coverPresented is set
     * before startActivity so a second call cannot launch it twice, and it is reset if the launch
     * fails.
     */
    static void presentIfForeground(Activity activity) {
        AgendaAlarmService current = active;
        if (current == null || current.closed || current.coverPresented || activity.isFinishing() || activity.isDestroyed()
                || !activity.hasWindowFocus()
                || !activity.getSystemService(PowerManager.class).isInteractive()
                || activity.getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
        current.coverPresented = true;
        try {
            activity.startActivity(AlarmCards.coverIntent(activity, current.session, false));
            current.closePopup();
        } catch (ActivityNotFoundException | SecurityException error) {
            current.coverPresented = false;
        }
    }

    /**
     * A "once/<key>" session names a fallback notification, whose tag is alert.key, so cancelling
     * that tag with FALLBACK_ID removes it. Otherwise stoppedAt is recorded before finishing so
     * PLAY intents already queued are later seen as stale.
     */
    static void stop(Context c, String expectedSession) {
        if (expectedSession != null && expectedSession.startsWith("once/")) {
            c.getSystemService(NotificationManager.class)
                    .cancel(expectedSession.substring("once/".length()), FALLBACK_ID);
            return;
        }
        AgendaAlarmService current = active;
        if (current != null && (expectedSession == null || current.session.equals(expectedSession))) {
            stoppedAt = SystemClock.elapsedRealtimeNanos();
            current.finishSession(End.STOPPED);
        }
    }

    /**
     * Only test alerts get a fallback notification; real alerts are recorded as missed notices.
     */
    private static void fallback(Context c, Alert alert) {
        if (!alert.test) {
            MissedAlarmNotices.record(c, alert);
            return;
        }
        if (!"granted".equals(AgendaReminders.status(c, CHANNEL))) return;
        Notification notification = AlarmCards.fallback(c, alert,
                systemSilent(c, AlarmTonePreference.toneUri(c)));
        c.getSystemService(NotificationManager.class).notify(alert.key, FALLBACK_ID, notification);
    }

    /**
     * A null tone counts as silent and a custom tone does not. For the default alarm URI the
     * result depends on whether an actual default alarm ringtone is set, and a SecurityException
     * counts as not silent.
     */
    private static boolean systemSilent(Context context, Uri tone) {
        if (tone == null) return true;
        if (!Settings.System.DEFAULT_ALARM_ALERT_URI.equals(tone)) return false;
        try {
            return RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_ALARM) == null;
        } catch (SecurityException ignored) {
            return false;
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Every path returns START_NOT_STICKY, so the system does not restart a killed session with a
     * null intent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !PLAY.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // This instance can receive a PLAY after finishSession called stopSelf but before it is
        // destroyed, so it resets into a new session.
        if (closed) {
            closed = false;
            foreground = false;
            coverPresented = false;
            standbyPresented = false;
            alerts.clear();
            session = UUID.randomUUID().toString();
        }
        Alert alert = new Alert(intent.getStringExtra("id"), intent.getStringExtra("day"),
                intent.getStringExtra("title"), intent.getStringExtra("time"),
                intent.getStringExtra("color"), intent.getBooleanExtra("test", false),
                intent.getBooleanExtra("scheduled", !intent.getBooleanExtra("test", false)),
                (int) intent.getLongExtra("minutes", -1));
        // A duplicate key leaves the existing session untouched.
        if (alerts.putIfAbsent(alert.key, alert) != null) return START_NOT_STICKY;
        // A missing queuedAt defaults to Long.MAX_VALUE, which is never stale. For example, with
        // stoppedAt at -1 and no stop yet, any queued time is at or above 0 and is accepted.
        boolean stale = intent.getLongExtra("queuedAt", Long.MAX_VALUE) <= stoppedAt;
        try {
            // Already ringing: the new alert joins the current notification rather than starting a
            // second playback.
            if (foreground) {
                if (stale) {
                    alerts.remove(alert.key);
                    return START_NOT_STICKY;
                }
                if (!"granted".equals(AgendaReminders.status(this, CHANNEL))) {
                    AlarmDisplayReport.fallback(this, "notifications");
                    finishSession(End.UNATTENDED);
                    return START_NOT_STICKY;
                }
                // The last argument keeps the quiet style while the popup owns the foreground
                // notification.
                Notification notification = AlarmCards.live(this, session, alerts.values(), true,
                        foregroundId == QUIET_ID);
                getSystemService(NotificationManager.class).notify(foregroundId, notification);
                AlarmDisplayReport.posted(this, session,
                        notification.fullScreenIntent != null, foregroundId == QUIET_ID);
                if (alert.scheduled) watchForStandby();
                updatePresentation();
                return START_NOT_STICKY;
            }
            // First PLAY of this session.
            AlarmCards.ensureControlsChannel(this);
            boolean canPlay = !stale && "granted".equals(
                    AgendaReminders.status(this, CHANNEL));
            String playback = playbackSetting(this);
            boolean playable = canPlay && "ready".equals(playback);
            boolean locked = deviceHidden();
            // Popup mode needs playable audio and AlarmPopupWindow.canAttempt; it starts under
            // QUIET_ID, otherwise FOREGROUND_ID.
            boolean popup = playable && AlarmPopupWindow.canAttempt(this);
            int start = popup ? QUIET_ID : FOREGROUND_ID;
            // Promotion comes before the early exits because a service started with
            // startForegroundService must call startForeground even when it ends at once.
            promote(start, AlarmCards.live(this, session, alerts.values(), playable, popup));
            if (stale || !"granted".equals(AgendaReminders.status(this, CHANNEL))) {
                if (!stale) AlarmDisplayReport.fallback(this, "notifications");
                finishSession(stale ? End.STOPPED : End.UNATTENDED);
                return START_NOT_STICKY;
            }
            if (!playable) {
                // Reports the playback reason ("channel" or "tone") when permission was granted,
                // otherwise "notifications".
                AlarmDisplayReport.fallback(this, canPlay ? playback : "notifications");
                finishSession(End.FAILED);
                return START_NOT_STICKY;
            }
            // Set before play() because a focus refusal inside play() runs finishSession, which
            // clears active; the next check detects that.
            active = this;
            play();
            if (active != this) return START_NOT_STICKY;
            if (alert.scheduled) {
                // With no popup and the device already hidden, standby counts as presented, so
                // watchForStandby registers nothing.
                standbyPresented = !popup && locked;
                watchForStandby();
            }
            updatePresentation();
        } catch (IllegalStateException | SecurityException error) {
            AlarmDisplayReport.fallback(this, "background");
            finishSession(stale ? End.STOPPED : End.FAILED);
        }
        return START_NOT_STICKY;
    }

    /**
     * From Q on, startForeground takes a type; media playback matches the looping tone. The ID
     * used is recorded so later replacements know which one to cancel.
     */
    private void promote(int id, Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(id, notification);
        }
        foregroundId = id;
        foreground = true;
        AlarmDisplayReport.posted(this, session,
                notification.fullScreenIntent != null, id == QUIET_ID);
    }

    private boolean deviceHidden() {
        return !getSystemService(PowerManager.class).isInteractive()
                || getSystemService(KeyguardManager.class).isKeyguardLocked();
    }

    /**
     * Registers for SCREEN_OFF once per session, then calls enterStandby at once in case the
     * device is already hidden. A failed registration leaves standbyReceiver null so a later call
     * can retry.
     */
    private void watchForStandby() {
        if (standbyPresented || standbyReceiver != null
                || !AlarmPresentationSettings.enabled(this)
                || !AlarmPresentationSettings.allowed(this)) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The identity check ignores broadcasts reaching a receiver that endStandbyWatch
                // has already detached.
                if (this != standbyReceiver
                        || !Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
                enterStandby();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter);
            }
        } catch (SecurityException error) {
            return;
        }
        standbyReceiver = receiver;
        enterStandby();
    }

    private void endStandbyWatch() {
        BroadcastReceiver receiver = standbyReceiver;
        if (receiver == null) return;
        // The field is cleared before unregistering so an in-flight onReceive fails its identity
        // check.
        standbyReceiver = null;
        unregisterReceiver(receiver);
    }

    /**
     * Runs at most once per session because standbyPresented is set before anything else. It swaps
     * to a notification with a full-screen intent when presentation settings allow one.
     */
    private void enterStandby() {
        if (closed || active != this || standbyPresented || !deviceHidden()) return;
        standbyPresented = true;
        endStandbyWatch();
        if (!AlarmPresentationSettings.enabled(this)
                || !AlarmPresentationSettings.allowed(this)) return;
        Notification notification = AlarmCards.live(this, session, alerts.values(), true);
        if (notification.fullScreenIntent == null) return;
        closePopup();
        replaceForegroundAlarm(notification);
    }

    /**
     * A new ID is promoted before the old one is cancelled so the service stays foreground
     * throughout. FOREGROUND_ID goes to STANDBY_ID and any other ID goes to FOREGROUND_ID, so
     * QUIET_ID becomes FOREGROUND_ID.
     */
    private void replaceForegroundAlarm(Notification notification) {
        int old = foregroundId;
        int replacement = old == FOREGROUND_ID ? STANDBY_ID : FOREGROUND_ID;
        try {
            promote(replacement, notification);
            getSystemService(NotificationManager.class).cancel(old);
        } catch (IllegalStateException | SecurityException error) {
            AlarmDisplayReport.fallback(this, "background");
            finishSession(End.FAILED);
        }
    }

    /**
     * Leaves popup mode for a regular alarm notification. If the device is already hidden, standby
     * counts as done and the screen-off watch is dropped.
     */
    void popupScreenOff() {
        if (active != this || closed || coverPresented) return;
        if (foregroundId != QUIET_ID) return;
        if (deviceHidden()) {
            standbyPresented = true;
            endStandbyWatch();
        }
        Notification notification = AlarmCards.live(this, session, alerts.values(), true);
        replaceForegroundAlarm(notification);
    }

    /**
     * Listeners are signalled first so observers refresh even when the popup is closed. A popup
     * that fails to show falls back to popupScreenOff.
     */
    private void updatePresentation() {
        signal();
        if (closed || coverPresented) { closePopup(); return; }
        if (foregroundId != QUIET_ID) return;
        if (popup == null) popup = new AlarmPopupWindow(this);
        popup.update(session, new ArrayList<>(alerts.values()));
        if (!popup.isShowing()) popupScreenOff();
    }

    private void closePopup() {
        if (popup == null) return;
        popup.close();
        popup = null;
    }

    /**
     * Returns "channel" when the channel is missing, has no sound or sits below default
     * importance, "tone" when the chosen tone resolves to silence, and "ready" otherwise.
     */
    static String playbackSetting(Context context) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class)
                .getNotificationChannel(CHANNEL);
        if (channel == null || channel.getSound() == null
                || channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
            return "channel";
        }
        Uri resolved = AlarmTonePreference.toneUri(context);
        return systemSilent(context, resolved)
                ? "tone" : "ready";
    }

    private void play() {
        Uri tone = AlarmTonePreference.toneUri(this);
        AudioManager audio = getSystemService(AudioManager.class);
        // Each callback compares against this captured session, so timers or listeners left from
        // an earlier session cannot end a newer one.
        String mine = session;
        // Both permanent and transient loss of focus end the session as unattended.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(ATTRS)
                .setOnAudioFocusChangeListener(change -> {
                    if (mine.equals(session) && (change == AudioManager.AUDIOFOCUS_LOSS
                            || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {
                        finishSession(End.UNATTENDED);
                    }
                }, handler).build();
        if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            AlarmDisplayReport.fallback(this, "focus");
            finishSession(End.FAILED);
            return;
        }

        wake = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorldCalendars:AgendaAlarm");
        // The timeout lets the lock lapse even if finishSession never runs.
        wake.acquire(MAX_RING_MS + 2_000);
        handler.postDelayed(() -> { if (mine.equals(session)) finishSession(End.UNATTENDED); }, MAX_RING_MS);

        // The failure callback arrives on the main thread through AlarmAudio's main handler.
        sound = new AlarmAudio(getApplicationContext(), () -> {
            if (mine.equals(session) && !closed) {
                AlarmDisplayReport.fallback(this, "audio");
                finishSession(End.FAILED);
            }
        });
        sound.start(tone);
    }

    /**
     * A destroy without a stop counts as unattended; after an earlier finish the closed flag makes
     * this a no-op.
     */
    @Override public void onDestroy() { finishSession(End.UNATTENDED); super.onDestroy(); }

    /**
     * Runs once per session because of the closed flag. It removes every posted callback,
     * including the ring timeout, and releases audio, focus and the wake lock before dropping the
     * foreground notification.
     */
    private void finishSession(End end) {
        if (closed) return;
        closed = true;
        endStandbyWatch();
        handler.removeCallbacksAndMessages(null);
        closePopup();
        if (sound != null) {
            sound.close();
            sound = null;
        }
        if (focus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(focus);
            focus = null;
        }
        if (wake != null && wake.isHeld()) {
            wake.release();
        }
        // Listeners are signalled only if this instance was the active one.
        if (active == this) {
            active = null;
            signal();
        }
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE);
        // STOPPED records nothing. FAILED routes each alert through fallback, and UNATTENDED
        // records each one as missed.
        for (Alert alert : alerts.values()) {
            if (end == End.FAILED) fallback(this, alert);
            else if (end == End.UNATTENDED) MissedAlarmNotices.record(this, alert);
        }
        stopSelf();
    }

    private enum End { STOPPED, UNATTENDED, FAILED }

    /**
     * One delivered alarm; key decides when two deliveries are the same alert in a session.
     */
    static final class Alert {
        final String id, day, title, time, color, key;
        final boolean test, scheduled;
        final int minutes;

        Alert(String id, String day, String title, String time, String color, boolean test) {
            this(id, day, title, time, color, test, !test);
        }

        Alert(String id, String day, String title, String time, String color, boolean test, boolean scheduled) {
            this(id, day, title, time, color, test, scheduled, -1);
        }

        Alert(String id, String day, String title, String time, String color,
                boolean test, boolean scheduled, int minutes) {
            this.minutes = minutes;
            this.id = id;
            this.day = day;
            this.title = title;
            this.time = time == null ? "" : time;
            this.color = color == null ? "" : color;
            // A test alert's key ignores id: unscheduled gives "@test-alarm/<day>" and scheduled
            // gives "@timed-test/<day>". A real alert gives "<id>/<day>".
            key = (test ? scheduled ? "@timed-test"
                    : "@test-alarm" : id) + "/" + day;
            this.test = test;
            this.scheduled = scheduled;
        }
    }

    /**
     * Runs MediaPlayer on a dedicated HandlerThread; stopped is volatile because close() sets it
     * from the main thread while the worker reads it.
     */
    private static final class AlarmAudio {
        private final Context context;
        private final Runnable failed;
        private final HandlerThread thread = new HandlerThread("Agenda alarm audio");
        private final Handler worker;
        private final Handler main = new Handler(Looper.getMainLooper());
        private MediaPlayer player;
        private volatile boolean stopped;

        AlarmAudio(Context context, Runnable failed) {
            this.context = context;
            this.failed = failed;
            thread.start();
            worker = new Handler(thread.getLooper());
        }

        void start(Uri tone) {
            // A chosen tone other than the default may fall back once to the default alarm URI.
            worker.post(() -> prepare(tone, !Settings.System.DEFAULT_ALARM_ALERT_URI.equals(tone)));
        }

        private void prepare(Uri uri, boolean allowFallback) {
            if (stopped) return;
            try {
                player = new MediaPlayer();
                player.setDataSource(context, uri);
                // Checked again after setDataSource, so a close during it ends before preparing;
                // close's queued release then frees the player.
                if (stopped) return;
                player.setAudioAttributes(ATTRS);
                player.setLooping(true);
                player.setOnPreparedListener(prepared -> {
                    // Ignores callbacks from a player that has since been released or replaced.
                    if (stopped || prepared != player) return;
                    try {
                        prepared.start();
                    } catch (IllegalStateException error) {
                        sourceFailed(allowFallback);
                    }
                });
                player.setOnErrorListener((mediaPlayer, given, extra) -> {
                    if (mediaPlayer == player) sourceFailed(allowFallback);
                    // Returning true marks the error as handled, so MediaPlayer does not also
                    // invoke a completion callback.
                    return true;
                });
                player.prepareAsync();
            } catch (IOException | RuntimeException error) {
                sourceFailed(allowFallback);
            }
        }

        /**
         * Retries only the default tone, with allowFallback false so a second failure cannot loop.
         * Otherwise the failure goes to the main thread unless a close came first.
         */
        private void sourceFailed(boolean allowFallback) {
            releasePlayer();
            if (stopped) {
                return;
            }
            Uri defaultTone = Settings.System.DEFAULT_ALARM_ALERT_URI;
            if (allowFallback && !systemSilent(context, defaultTone)) {
                prepare(defaultTone, false);
                return;
            }
            main.post(() -> {
                if (!stopped) {
                    failed.run();
                }
            });
        }

        private void releasePlayer() {
            if (player != null) {
                player.release();
                player = null;
            }
        }

        /**
         * stopped takes effect at once; the release and thread quit run on the worker after any
         * work already queued there.
         */
        void close() {
            stopped = true;
            worker.post(() -> {
                releasePlayer();
                thread.quitSafely();
            });
        }
    }
}
