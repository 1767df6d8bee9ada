/*
 * Stores two lock-screen alarm display toggles in a private SharedPreferences file and checks
 * whether the platform lets the app use full-screen intents. The lock-screen toggle defaults to on
 * and the details toggle defaults to off, and each setter writes asynchronously with apply(). From
 * API 34 (UPSIDE_DOWN_CAKE) the platform reports full-screen intent access per app, so allowed()
 * asks NotificationManager and openSystemSettings() opens that app's settings page.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class AlarmPresentationSettings {
    private static final String PREFS = "agenda_alarm_presentation";
    private static final String LOCK_SCREEN = "lock_screen";
    private static final String DETAILS = "show_event_details";

    private AlarmPresentationSettings() {
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(LOCK_SCREEN, true);
    }

    static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(LOCK_SCREEN, enabled).apply();
    }

    static boolean showDetails(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DETAILS, false);
    }

    static void setShowDetails(Context context, boolean show) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(DETAILS, show).apply();
    }

    /**
     * Below API 34 the check is skipped and the result is always true; from API 34 it comes from
     * NotificationManager.canUseFullScreenIntent().
     */
    static boolean allowed(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
    }

    static boolean openSystemSettings(Activity activity) {
        // The settings action only exists from API 34, so older devices get false and nothing is
        // started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        // The package URI points the settings screen at this app's own entry.
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.fromParts("package", activity.getPackageName(), null));
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            return false;
        }
    }
}
