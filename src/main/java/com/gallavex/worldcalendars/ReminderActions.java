/*
 * Takes the user from a reminder or alarm action to notification permission, then may fire a test
 * reminder or test alarm. request first checks the channel status: granted runs the test at once,
 * and a non-prompt status or an older platform only signals and may toast. Otherwise a single
 * explanatory dialog leads to the POST_NOTIFICATIONS request. The activity is expected to pass the
 * outcome to permissionResult, which restores reminders, runs any deferred tests and ends the
 * request. signal runs whenever a request settles, so the caller can refresh.
 */
package com.gallavex.worldcalendars;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

final class ReminderActions {
    /**
     * Preference key that records that the permission dialog has been shown once.
     */
    private static final String OFFER_SHOWN = "notification_permission_offer_shown";
    private final Activity owner;
    private final Runnable signal;
    private boolean dialogOpen;
    /**
     * Tests requested while the permission flow is pending; endRequest clears them.
     */
    boolean testAfterPermission;
    boolean testAlarmAfterPermission;

    ReminderActions(Activity owner,Runnable signal) {
        this.owner = owner;
        this.signal = signal;
    }

    void request(boolean test) {
        request(test,false);
    }

    void requestAfterSave() {
        // Offers the dialog after a save only if it has never been shown; later offers need an
        // explicit request.
        if (!AgendaReminders.prefs(owner).getBoolean(OFFER_SHOWN,false)) request(false);
    }

    void request(boolean test,boolean alarm) {
        if (owner.isDestroyed() || owner.isFinishing()) return;
        String status = AgendaReminders.status(owner,alarm ? AgendaAlarmService.CHANNEL : AgendaReminders.CHANNEL);
        if ("granted".equals(status)) {
            if (test && alarm) AgendaAlarmService.test(owner);
            else if (test) AgendaReminders.test(owner);
            signal.run();
            return;
        }
        // The runtime notification permission exists only from API 33. Below that, or for any
        // status other than prompt, nothing can be asked, so a test only gets a toast telling the
        // user to enable notifications.
        if (!"prompt".equals(status) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            signal.run();
            if (test) toast(alarm ? AppLanguage.string(owner,R.string.wc_enable_alarm)
                    : AppLanguage.string(owner, R.string.wc_enable_notifications));
            return;
        }
        // OR-ing keeps a test requested by an earlier call while the dialog is still up.
        testAfterPermission |= test && !alarm;
        testAlarmAfterPermission |= test && alarm;
        // Only one dialog is shown at a time; later calls just add their test flags.
        if (dialogOpen) return;
        dialogOpen = true;
        // Declining or cancelling ends the request. Continuing leaves dialogOpen set until
        // permissionResult runs after the system prompt.
        new AlertDialog.Builder(owner).setTitle(AppLanguage.string(owner,
                        R.string.wc_agenda_reminders))
                .setMessage(AppLanguage.string(owner, R.string.wc_allow_notifications))
                .setNegativeButton(AppLanguage.string(owner, R.string.wc_later),
                        (dialog,which) -> endRequest())
                .setOnCancelListener(dialog -> endRequest())
                .setPositiveButton(AppLanguage.string(owner, R.string.wc_continue_action),
                        (dialog,which) -> owner.requestPermissions(
                                new String[]{Manifest.permission.POST_NOTIFICATIONS},AgendaReminders.REQUEST_NOTIFICATIONS))
                .show();
        // Recorded as soon as the dialog is shown, whatever the user picks.
        AgendaReminders.prefs(owner).edit().putBoolean(OFFER_SHOWN,true).apply();
    }

    void permissionResult(int[] results) {
        // An empty result array means the prompt was interrupted, so it is not recorded as asked.
        if (results.length != 0) AgendaReminders.markPermissionAsked(owner);
        // Reschedules reminders through the application context whatever the outcome.
        AgendaReminders.restore(owner.getApplicationContext(),null);
        if (testAfterPermission && "granted".equals(AgendaReminders.status(owner))) AgendaReminders.test(owner);
        if (testAlarmAfterPermission && "granted".equals(AgendaReminders.status(owner,AgendaAlarmService.CHANNEL))) AgendaAlarmService.test(owner);
        endRequest();
    }

    private void endRequest() {
        dialogOpen = false;
        testAfterPermission = false;
        testAlarmAfterPermission = false;
        signal.run();
    }

    void settings() {
        settings(false);
    }

    void settings(boolean alarm) {
        String channel = alarm ? AgendaAlarmService.CHANNEL : AgendaReminders.CHANNEL;
        if (alarm) AgendaAlarmService.ensureChannel(owner);
        else AgendaReminders.ensureChannel(owner);
        openChannelSettings(channel,alarm);
    }

    void displayChannelSettings() {
        AlarmCards.ensureControlsChannel(owner);
        openChannelSettings(AlarmCards.CONTROLS_CHANNEL,true);
    }

    private void openChannelSettings(String channel,boolean alarm) {
        NotificationManager manager = owner.getSystemService(NotificationManager.class);
        // The channel screen only helps once app notifications are on; otherwise open the app-level screen.
        boolean channelScreen = manager.areNotificationsEnabled()
                && (alarm || manager.getNotificationChannel(channel)
                .getImportance() == NotificationManager.IMPORTANCE_NONE);
        Intent intent = new Intent(channelScreen ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
                : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE,owner.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID,channel);
        // If no activity handles the settings intent, falls back to the app details screen, and if
        // that fails too, to a toast.
        try {
            owner.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            try {
                owner.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", owner.getPackageName(), null)));
            } catch (ActivityNotFoundException ignored) {
                toast(AppLanguage.string(owner, R.string.wc_enable_app_notifications));
            }
        }
    }

    private void toast(String message) {
        Toast.makeText(owner,message,Toast.LENGTH_LONG).show();
    }
}
