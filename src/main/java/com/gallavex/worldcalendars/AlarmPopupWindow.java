/*
 * Shows the ringing alarm card for AgendaAlarmService as a non-focusable overlay window, tied to
 * one alarm session at a time. update either refreshes the card of the current session or closes
 * and rebuilds everything. A rebuild creates a display or window context and a themed card,
 * registers a screen-off and configuration receiver and a preference listener, then adds the
 * window. close releases all of these and is the target of every failure path. lostWindow also
 * tells the service through popupScreenOff when a window that was showing went away.
 */
package com.gallavex.worldcalendars;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.List;

/**
 * A non-focusable overlay window that shows the ringing alarm card over other
 * apps while the device is interactive and unlocked.
 */
final class AlarmPopupWindow {
    private static final String PREFS = "agenda_alarm_presentation";
    /**
     * Preference file and key for the user's over-other-apps switch, shared by enabled, setEnabled
     * and the change listener.
     */
    private static final String OVER_OTHER_APPS = "over_other_apps";

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanged =
            (preferences, key) -> {
                // Any preference change is checked, and the window is dropped as soon as the
                // switch reads off.
                if (!preferences.getBoolean(OVER_OTHER_APPS, false)) lostWindow();
            };

    private final BroadcastReceiver deviceState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean configuration = Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction());
            // Screen off, or a configuration change when the card is gone or showing is no longer
            // allowed, drops the window. A configuration change otherwise re-measures the layout.
            if (!configuration || card == null || !canAttempt(service)) {
                lostWindow();
                return;
            }
            try {
                windows.updateViewLayout(card, layout());
            } catch (SecurityException | IllegalArgumentException
                     | WindowManager.BadTokenException | WindowManager.InvalidDisplayException ignored) {
                lostWindow();
            }
        }
    };

    private final AgendaAlarmService service;
    /**
     * windows and card are set only between a rebuild and close. added becomes true only after
     * addView succeeds, and registered guards the unregister calls.
     */
    private WindowManager windows;
    private RingingEventCard card;
    private String session;
    private boolean added;
    private boolean registered;

    AlarmPopupWindow(AgendaAlarmService service) {
        this.service = service;
    }

    static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(OVER_OTHER_APPS, false);
    }

    static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(OVER_OTHER_APPS, on).apply();
    }

    static boolean allowed(Context c) {
        // System overlay permission; enabled is the app's own switch, and both are required by
        // canAttempt.
        return Settings.canDrawOverlays(c);
    }

    /** Only this app's row is the target of the settings grant. */
    static Intent settingsIntent(Context c) {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", c.getPackageName(), null));
    }

    /** The popup is enabled and granted, and the screen is on and unlocked. */
    static boolean canAttempt(Context c) {
        KeyguardManager km = c.getSystemService(KeyguardManager.class);
        PowerManager pm = c.getSystemService(PowerManager.class);
        // Overlay use also requires an unlocked keyguard and an interactive screen.
        return enabled(c) && allowed(c) && km != null && !km.isKeyguardLocked()
                && pm != null && pm.isInteractive();
    }

    void update(String alarmSession, List<AgendaAlarmService.Alert> alerts) {
        // Empty alerts, a null session or a state that no longer allows the popup closes any
        // existing window.
        if (alarmSession == null || alerts.isEmpty() || !canAttempt(service)) {
            close();
            return;
        }
        // The same session only refreshes the events, without re-adding the window or
        // re-registering.
        if (card != null && alarmSession.equals(session)) {
            card.showEvents(alerts);
            return;
        }

        // Closing first releases the previous session's receiver, listener and window before
        // building new ones.
        close();
        DisplayManager displays = service.getSystemService(DisplayManager.class);
        Display display = displays == null ? null : displays.getDisplay(Display.DEFAULT_DISPLAY);
        try {
            if (display == null) return;
            Context displayContext = service.createDisplayContext(display);
            // From Android R, the overlay is added through a window context of the overlay type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                displayContext = displayContext.createWindowContext(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
            }
            windows = displayContext.getSystemService(WindowManager.class);
            if (windows == null) return;

            ContextThemeWrapper themed = new ContextThemeWrapper(
                    displayContext, android.R.style.Theme_Material_Light_NoActionBar);
            card = new RingingEventCard(themed, () -> {
                // close clears session, so a tap on a card from an earlier session does nothing.
                if (alarmSession.equals(session)) {
                    AlarmStopNavigation.stopAndOpen(service, alarmSession);
                }
            });
            /* The concrete display context needs the selected language's
             * layout direction; the themed child shares its resources. */
            card.setLayoutDirection(AppLanguage.context(displayContext)
                    .getResources().getConfiguration().getLayoutDirection());
            session = alarmSession;
            card.showEvents(alerts);

            IntentFilter stateChanges = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            stateChanges.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.registerReceiver(deviceState, stateChanges, Context.RECEIVER_NOT_EXPORTED);
            } else {
                service.registerReceiver(deviceState, stateChanges);
            }
            // Set right after registering, so any later failure still lets close unregister the
            // receiver and listener.
            registered = true;
            service.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(preferenceChanged);
            // The state is checked again because it may have changed during setup, before the
            // window is added.
            if (!canAttempt(service)) {
                close();
                return;
            }

            // added is set only after addView returns; an exception leaves it false and close
            // runs.
            windows.addView(card, layout());
            added = true;
        } catch (SecurityException | IllegalArgumentException
                 | WindowManager.BadTokenException | WindowManager.InvalidDisplayException ignored) {
            close();
        }
    }

    /**
     * On Android R and later, the available area excludes system bars and the cutout; earlier
     * versions use the full display size. RingingEventCard turns these into the card width and top
     * offset. Needs windows and card set, so it is called only while a card exists.
     */
    private WindowManager.LayoutParams layout() {
        int width;
        int height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics maximum = windows.getCurrentWindowMetrics();
            Insets safe = maximum.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
            width = maximum.getBounds().width() - safe.left - safe.right;
            height = maximum.getBounds().height() - safe.top - safe.bottom;
        } else {
            Point size = new Point();
            windows.getDefaultDisplay().getSize(size);
            width = size.x;
            height = size.y;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                RingingEventCard.widthPx(card.getContext(), width),
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_SECURE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = RingingEventCard.topMarginPx(card.getContext(), height);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsTypes(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            params.setFitInsetsIgnoringVisibility(true);
        }
        params.setTitle(AppLanguage.string(card.getContext(), R.string.wc_ringing_window));
        return params;
    }

    boolean isShowing() {
        return added;
    }

    private void lostWindow() {
        // close clears added, so whether the window was showing is read first; the service is told
        // only when a visible window was lost.
        boolean wasShowing = added;
        close();
        if (wasShowing) service.popupScreenOff();
    }

    /** Idempotent; releases the receiver, the listener and the window. */
    void close() {
        // Clearing the session first turns the card's click handler into a no-op, even if removal
        // fails.
        session = null;
        if (registered) {
            registered = false;
            service.unregisterReceiver(deviceState);
            service.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .unregisterOnSharedPreferenceChangeListener(preferenceChanged);
        }
        if (added) {
            added = false;
            try {
                windows.removeViewImmediate(card);
            } catch (IllegalArgumentException ignored) {
                /* Already gone. */
            }
        }
        card = null;
        windows = null;
    }
}
