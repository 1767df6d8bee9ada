/*
 * Connects the activity to phone calendar sharing. It tracks calendar permission, walks the user
 * through a permission request, a calendar picker and a confirmation dialog, and keeps a JSON
 * status snapshot for the UI. Sync work such as status reads, agenda submission and calendar
 * selection runs on one background thread, and each result passes through update, which builds the
 * status JSON and posts it to the UI thread, where changed runs. The activity drives it with
 * resume, pause and close, sends permission results to permissionResult, and passes saveState
 * output back to the constructor so a pending request or deferred selection survives recreation.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhoneCalendarBridge {

    /**
     * Request code used with requestPermissions in choose; results for it belong in
     * permissionResult.
     */
    static final int REQUEST = 308;

    /**
     * SharedPreferences file whose "denial" key holds "denied" or "blocked" after a refusal and is
     * removed once both permissions are granted.
     */
    private static final String ACCESS_HISTORY = "phone-calendar-access";
    /**
     * Bundle keys written by saveState and read back in the constructor.
     */
    private static final String REQUESTING = "phoneCalendar.requesting";
    private static final String SELECT_AFTER_ACCESS = "phoneCalendar.selection";
    private static final String READ = "android.permission.READ_CALENDAR";
    private static final String WRITE = "android.permission.WRITE_CALENDAR";
    /**
     * Snapshot returned by status until the first update finishes; it uses the same keys update
     * writes.
     */
    private static final String EMPTY = "{\"enabled\":false,\"permission\":\"needed\",\"name\":\"\",\"linked\":0,"
            + "\"message\":\"\",\"busy\":false}";
    /**
     * Static, so every bridge instance shares one thread and tasks run one at a time in submission
     * order; submission, selection and status reads never overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private final Activity activity;
    private final Context app;
    private final Runnable changed;
    private final Consumer<Boolean> requestProjection;
    /**
     * Volatile because update builds values off the UI thread and status may be read from any
     * thread.
     */
    private volatile String snapshot = EMPTY;
    private volatile boolean closed;
    private boolean foreground;
    private boolean requesting;
    private boolean loadingPicker;
    private boolean selectAfterAccess;
    private AlertDialog dialog;
    /**
     * Agenda payloads reach publish through this transfer, which close aborts.
     */
    final WebAgendaTransfer transfer = new WebAgendaTransfer(this::publish);

    /**
     * A null state means a fresh start, so both requesting and selectAfterAccess begin false.
     */
    PhoneCalendarBridge(Activity activity, Runnable changed, Consumer<Boolean> requestProjection, Bundle state) {
        this.activity = activity;
        app = activity.getApplicationContext();
        this.changed = changed;
        this.requestProjection = requestProjection;
        requesting = state != null && state.getBoolean(REQUESTING);
        selectAfterAccess = state != null && state.getBoolean(SELECT_AFTER_ACCESS);
    }

    /**
     * READ and WRITE must both be granted; holding only one counts as not granted.
     */
    private boolean granted() {
        return app.checkSelfPermission(READ) == PackageManager.PERMISSION_GRANTED
                && app.checkSelfPermission(WRITE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns "granted", else the stored denial kind, or "needed" when no refusal was recorded.
     */
    private String permission() {
        if (granted()) {
            return "granted";
        }
        return app.getSharedPreferences(ACCESS_HISTORY, Context.MODE_PRIVATE).getString("denial", "needed");
    }

    private boolean active() {
        return foreground && !closed && !activity.isFinishing();
    }

    String status() {
        return snapshot;
    }

    private void refresh(String messageText, boolean agendaWasSent) {
        WORKER.execute(() -> update(messageText, agendaWasSent));
    }

    /**
     * Runs on the worker; it builds the snapshot and hands it to the UI thread. A non-empty
     * messageText overrides the localized lastMessage. If the status read throws, an empty object
     * yields enabled false, name "", linked 0.
     */
    private void update(String messageText, boolean agendaWasSent) {
        if (closed) {
            return;
        }
        JSONObject current;
        try {
            current = PhoneCalendarSync.status(app);
        } catch (Exception ignored) {
            current = new JSONObject();
            if (messageText.isEmpty()) {
                messageText = AppLanguage.string(activity, R.string.wc_share_status_unavailable);
            }
        }
        try {
            JSONObject payload = new JSONObject();
            boolean enabled = current.optBoolean("enabled");
            String access = permission();
            payload.put("enabled", enabled);
            payload.put("permission", access);
            payload.put("name", current.optString("calendarName"));
            payload.put("linked", current.optInt("linked"));
            payload.put("message", messageText.isEmpty() ? sharingMessage(current.optString("lastMessage"))
                    : messageText);
            payload.put("busy", false);
            String latest = payload.toString();
            // Checks closed again because close can run between building the payload and this task
            // running.
            activity.runOnUiThread(() -> {
                if (closed) {
                    return;
                }
                snapshot = latest;
                changed.run();
                // A projection is requested only when the caller reported agendaWasSent and the
                // fresh status shows sharing enabled with access granted; it passes false, while
                // retry passes true.
                if (active() && agendaWasSent && enabled && "granted".equals(access)) {
                    requestProjection.accept(false);
                }
            });
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither of which occurs here,
            // so this is treated as impossible.
            throw new AssertionError(e);
        }
    }

    // Maps the stored English sync status to the localized text; unknown messages pass through.
    private String sharingMessage(String stored) {
        switch (stored) {
            case "The phone calendar is up to date.":
                return AppLanguage.string(activity, R.string.wc_sharing_current);
            case "Paused. Previously published events stay in their phone calendar.":
                return AppLanguage.string(activity, R.string.wc_sharing_paused);
            case "Waiting for the current World Calendars agenda.":
                return AppLanguage.string(activity, R.string.wc_sharing_waiting);
            case "Phone calendar update pending. Tap Update now after checking the calendar and permissions.":
                return AppLanguage.string(activity, R.string.wc_sharing_pending);
            case "The loaded agenda has fewer linked events. Tap Update now to apply the current agenda "
                    + "to the phone calendar.":
                return AppLanguage.string(activity, R.string.wc_sharing_confirm);
            case "The phone calendar is up to date. No World Calendars events to show.":
                return AppLanguage.string(activity, R.string.wc_sharing_empty);
            case "Calendar access is required. Allow access in Android settings, then tap Update now.":
                return AppLanguage.string(activity, R.string.wc_sharing_permission);
            case "The selected phone calendar is unavailable. Check that it is visible and writable, or pause and "
                    + "choose another.":
                return AppLanguage.string(activity, R.string.wc_sharing_target);
            case "The current agenda could not be read. Reopen World Calendars and tap Update now.":
                return AppLanguage.string(activity, R.string.wc_sharing_read);
            default:
                return stored;
        }
    }

    /**
     * The refresh passes agendaWasSent true so an enabled share gets a projection request.
     * continueSelection then resumes a selection deferred while a settings screen or permission
     * dialog had the app in the background.
     */
    void resume() {
        foreground = true;
        refresh("", true);
        continueSelection();
    }

    void pause() {
        foreground = false;
    }

    void saveState(Bundle outState) {
        outState.putBoolean(REQUESTING, requesting);
        outState.putBoolean(SELECT_AFTER_ACCESS, selectAfterAccess);
    }

    /**
     * Queued worker tasks still run, but update returns early once closed is set.
     */
    void close() {
        closed = true;
        foreground = false;
        if (dialog != null) {
            dialog.dismiss();
        }
        transfer.abort();
    }

    // Accepts agenda payloads of up to 12 MiB characters and hands them to the sync worker.
    private boolean publish(String payload, boolean force) {
        // The limit is 12 * 1,048,576 = 12,582,912 characters; longer, null or empty payloads
        // return false without queuing anything.
        if (closed || payload == null || payload.isEmpty() || payload.length() > 12 * 1_048_576) {
            return false;
        }
        WORKER.execute(() -> {
            String messageText;
            try {
                PhoneCalendarSync.submit(app, payload, force);
                messageText = "";
            } catch (Exception ignored) {
                messageText = AppLanguage.string(activity, R.string.wc_share_incomplete);
            }
            // Passes agendaWasSent false so the result of a submission never calls
            // requestProjection itself.
            update(messageText, false);
        });
        return true;
    }

    void choose() {
        // Ignored while inactive, while a permission request or picker load is pending, or while a
        // dialog is open.
        if (!active() || requesting || loadingPicker || dialog != null) {
            return;
        }
        if (granted()) {
            selectAfterAccess = true;
            continueSelection();
            return;
        }
        // When the last refusal was "blocked", the positive button opens the app's settings screen
        // instead of asking again.
        boolean revoked = "blocked".equals(permission());
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.string(activity, R.string.wc_connect_calendar))
                .setMessage(revoked
                        ? AppLanguage.string(activity, R.string.wc_calendar_permissions)
                        : AppLanguage.string(activity, R.string.wc_calendar_prompt))
                .setNegativeButton(AppLanguage.string(activity, R.string.wc_cancel), null);
        show(builder.setPositiveButton(revoked
                ? AppLanguage.string(activity, R.string.wc_open_settings)
                : AppLanguage.string(activity, R.string.wc_continue_action), (dismiss, option) -> {
            // Set before leaving the app so that continueSelection, run from resume or
            // permissionResult, opens the picker once access exists.
            selectAfterAccess = true;
            if (revoked) {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", app.getPackageName(), null)));
                } catch (RuntimeException ignored) {
                    selectAfterAccess = false;
                    refresh(AppLanguage.string(activity, R.string.wc_allow_calendar), false);
                }
                return;
            }
            // Holds off choose and continueSelection until permissionResult clears it.
            requesting = true;
            try {
                activity.requestPermissions(new String[]{READ, WRITE}, REQUEST);
            } catch (RuntimeException ignored) {
                requesting = false;
                selectAfterAccess = false;
                refresh(AppLanguage.string(activity, R.string.wc_calendar_request_failed), false);
            }
        }));
    }

    void permissionResult(int[] results) {
        requesting = false;
        boolean granted = granted();
        if (granted) {
            app.getSharedPreferences(ACCESS_HISTORY, Context.MODE_PRIVATE).edit().remove("denial").apply();
        } else {
            selectAfterAccess = false;
            // An empty results array leaves the stored denial kind unchanged.
            if (results != null && results.length > 0) {
                // && binds tighter than ||, so this is (READ missing and no rationale) or (WRITE
                // missing and no rationale); either one makes the refusal "blocked".
                boolean blocked = app.checkSelfPermission(READ) != PackageManager.PERMISSION_GRANTED
                        && !activity.shouldShowRequestPermissionRationale(READ)
                        || app.checkSelfPermission(WRITE) != PackageManager.PERMISSION_GRANTED
                        && !activity.shouldShowRequestPermissionRationale(WRITE);
                app.getSharedPreferences(ACCESS_HISTORY, Context.MODE_PRIVATE).edit()
                        .putString("denial", blocked ? "blocked" : "denied")
                        .apply();
            }
        }
        refresh(granted ? "" : AppLanguage.string(activity, R.string.wc_calendar_denied), false);
        // After a grant, selectAfterAccess is still true here, so the picker flow continues
        // straight away.
        continueSelection();
    }

    private void continueSelection() {
        // The flag is consumed before the grant check, so a refused attempt is not retried on
        // later resumes.
        if (!selectAfterAccess || !active() || requesting || loadingPicker) {
            return;
        }
        selectAfterAccess = false;
        if (!granted()) {
            return;
        }
        loadingPicker = true;
        WORKER.execute(() -> {
            try {
                // If sharing is already enabled, no picker is shown; update runs with
                // agendaWasSent true instead.
                if (PhoneCalendarSync.status(app).optBoolean("enabled")) {
                    update("", true);
                    activity.runOnUiThread(() -> loadingPicker = false);
                    return;
                }
                JSONArray options = new PhoneCalendarProvider(app).calendars();
                activity.runOnUiThread(() -> {
                    loadingPicker = false;
                    // Rechecks activity state and access because either can change while the
                    // worker lists calendars.
                    if (active() && granted()) {
                        showPicker(options);
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> loadingPicker = false);
                // Called directly because this code already runs on the worker.
                update(AppLanguage.string(activity, R.string.wc_calendar_read_failed), false);
            }
        });
    }

    private void showPicker(JSONArray calendars) {
        // An empty list gets an informational dialog instead of a picker.
        if (calendars.length() == 0) {
            show(new AlertDialog.Builder(activity)
                    .setTitle(AppLanguage.string(activity, R.string.wc_no_calendar))
                    .setMessage(AppLanguage.string(activity, R.string.wc_enable_calendar))
                    .setPositiveButton(AppLanguage.string(activity, R.string.wc_ok), null));
            return;
        }
        String[] labels = new String[calendars.length()];
        for (int index = 0; index < labels.length; index++) {
            JSONObject option = calendars.optJSONObject(index);
            String name = option.optString("name");
            String account = option.optString("account");
            // Shows only the name when the account is empty or equal to it; for example, name
            // "Work" with account "Team" becomes "Work\nTeam".
            labels[index] = account.isEmpty() || name.equals(account) ? name : name + '\n' + account;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.string(activity, R.string.wc_choose_calendar))
                .setNegativeButton(AppLanguage.string(activity, R.string.wc_cancel), null)
                .setItems(labels, (pickerDialog, option) -> activity.getWindow().getDecorView().post(
                        () -> confirmSelection(calendars.optJSONObject(option), labels[option]))));
    }

    private void confirmSelection(JSONObject calendar, String label) {
        // Rechecked because the posted call runs later, when the activity may be gone or access
        // revoked.
        if (!active() || calendar == null || !granted()) {
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.string(activity, R.string.wc_share_question))
                .setMessage(AppLanguage.string(activity, R.string.wc_share_details, label))
                .setNegativeButton(AppLanguage.string(activity, R.string.wc_cancel), null)
                .setPositiveButton(AppLanguage.string(activity, R.string.wc_start_sharing), (confirmation, option) -> {
                    WORKER.execute(() -> {
                        String messageText;
                        try {
                            PhoneCalendarSync.select(app, calendar);
                            messageText = "";
                        } catch (Exception ignored) {
                            messageText = AppLanguage.string(activity, R.string.wc_calendar_unavailable);
                        }
                        // agendaWasSent is true only when select succeeded, so a failed selection
                        // never triggers a projection request.
                        update(messageText, messageText.isEmpty());
                    });
                }));
    }

    void confirmPause() {
        if (!active() || dialog != null) {
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.string(activity, R.string.wc_pause_question))
                .setMessage(AppLanguage.string(activity, R.string.wc_pause_details))
                .setNegativeButton(AppLanguage.string(activity, R.string.wc_cancel), null)
                .setPositiveButton(AppLanguage.string(activity, R.string.wc_pause_calendar), (confirmation, option) -> {
                    WORKER.execute(() -> {
                        String messageText = "";
                        try {
                            // Passes an empty string instead of a calendar object; the resulting
                            // status is read back through update.
                            PhoneCalendarSync.select(app, "");
                        } catch (Exception ignored) {
                            messageText = AppLanguage.string(activity, R.string.wc_pause_failed);
                        }
                        update(messageText, false);
                    });
                }));
    }

    void retry() {
        // Only offered with access granted and no dialog open; confirming calls requestProjection
        // with true.
        if (!active() || !granted() || dialog != null) {
            return;
        }
        show(new AlertDialog.Builder(activity)
                .setTitle(AppLanguage.string(activity, R.string.wc_update_question))
                .setMessage(AppLanguage.string(activity, R.string.wc_apply_agenda))
                .setNegativeButton(AppLanguage.string(activity, R.string.wc_cancel), null)
                .setPositiveButton(AppLanguage.string(activity, R.string.wc_update_now),
                        (confirmation, option) -> requestProjection.accept(true)));
    }

    /**
     * Keeps only the newest dialog in the dialog field. The dismiss listener clears it only if it
     * still points at this dialog, so a late dismissal of an older dialog cannot clear a newer
     * one.
     */
    private void show(AlertDialog.Builder builder) {
        AlertDialog opened = builder.create();
        opened.setOnDismissListener(dismissed -> {
            if (dialog == opened) {
                dialog = null;
            }
        });
        dialog = opened;
        opened.show();
    }
}
