/*
 * Manages update checks for one Activity. request starts a check only when the host is available
 * and open. Automatic checks must also be acknowledged, enabled and due per UpdatePolicy. Each
 * check runs as an Attempt on a shared single network thread. The results land in
 * SharedPreferences, which status reports as JSON and the open methods use as a gate. All state
 * changes happen under the instance lock. The active Attempt's identity decides whether a finished
 * run may write results, so a cancelled run is discarded.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateChecks {
    /**
     * Lets the connection be injected; the two-argument constructor uses UpdateFeed.connect.
     */
    interface Source { HttpsURLConnection connect() throws IOException; }

    /**
     * Shared by every instance, so at most one feed request runs at a time process-wide.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Runs both the 10-second watchdog and the disconnects that cancel queues away from the
     * caller's thread.
     */
    private static final ScheduledExecutorService TIMEOUT = Executors.newSingleThreadScheduledExecutor();

    private static final class Attempt {
        /**
         * connection is volatile because it is set on the network thread and read by disconnect on
         * the timeout thread; manual can be raised while a run is in progress.
         */
        volatile HttpsURLConnection connection; boolean manual;
        Attempt(boolean manual) { this.manual = manual; }
        void disconnect() { HttpsURLConnection current = connection; if (current != null) current.disconnect(); }
    }

    private final Activity activity;
    private final Runnable changed;
    private final Source source;
    private final SharedPreferences prefs;
    private final long installedCode;
    private final String installedName;
    /**
     * Non-null while a check is in flight; runs compare it by identity.
     */
    private Attempt active;
    /**
     * Set by onAvailable or recoveryAvailable; it gates both requests and view notifications.
     */
    private boolean available;
    private boolean closed;
    /**
     * Empty when there is nothing to report; otherwise it is "available", "incompatible",
     * "current" or "failed".
     */
    private String manualResult = "";

    UpdateChecks(Activity activity, Runnable changed) { this(activity, changed, UpdateFeed::connect); }
    UpdateChecks(Activity activity, Runnable changed, Source source) {
        this.activity = activity; this.changed = changed; this.source = source;
        this.prefs = activity.getSharedPreferences("update-checks", Activity.MODE_PRIVATE);
        // If the package info cannot be read, installedCode stays -1 and request refuses every
        // check.
        long code = -1; String name = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        this.installedCode = code; this.installedName = name;
    }

    private boolean enabled() { return prefs.getBoolean("enabled", true); }
    private boolean acknowledged() { return prefs.getBoolean("notice22Acknowledged", false); }

    synchronized String status() {
        int seen = prefs.getInt("seenCode", 0);
        // A newer notice needs a stored code above the installed one and a stored minimum SDK the
        // device meets; the MAX_VALUE default blocks it until a check has stored one.
        boolean notice = seen > installedCode && prefs.getInt("seenMinSdk", Integer.MAX_VALUE) <= Build.VERSION.SDK_INT;
        // The offer is dropped for a postponed code; for example, installed 21, seen 22 and later
        // 22 still set newerName but give offerCode 0.
        boolean offer = notice && seen != prefs.getInt("laterCode", 0);
        try {
            return new JSONObject()
                    .put("installedName", installedName).put("installedCode", installedCode)
                    .put("enabled", enabled()).put("acknowledged", acknowledged())
                    .put("lastCheck", prefs.getLong("lastWall", 0)).put("checking", active != null)
                    .put("manualResult", manualResult)
                    .put("offerCode", offer ? seen : 0)
                    .put("offerName", offer ? prefs.getString("seenName", "") : "")
                    .put("checkedName", prefs.getString("seenName", ""))
                    .put("newerName", notice ? prefs.getString("seenName", "") : "")
                    .toString();
        } catch (JSONException e) { return "{}"; }
    }

    synchronized void setEnabled(boolean value) {
        if (closed) return;
        prefs.edit().putBoolean("enabled", value).apply();
        // Turning checks off cancels only automatic attempts; a running manual check continues.
        if (!value && active != null && !active.manual) cancel();
        else if (value) request(false);
        notifyView();
    }

    synchronized void acknowledge(boolean checksEnabled) {
        // Acknowledgement happens at most once; the same call sets the enabled choice.
        if (closed || acknowledged()) return;
        prefs.edit().putBoolean("notice22Acknowledged", true)
                .putBoolean("enabled", checksEnabled).apply();
        request(false); notifyView();
    }

    /**
     * Manual checks skip the acknowledgement, enabled and due gates but still need availability
     * and an open instance.
     */
    synchronized void checkNow() { request(true); }

    synchronized void recoveryAvailable() {
        if (closed) return;
        available = true; notifyView();
    }

    synchronized void postpone(int code) {
        // Only the currently stored newer code can be postponed.
        if (!closed && code > installedCode && code == prefs.getInt("seenCode", 0)) {
            prefs.edit().putInt("laterCode", code).apply();
            notifyView();
        }
    }

    synchronized void onAvailable() { if (closed) return; available = true; request(false); notifyView(); }
    /**
     * No notification follows, because notifyView requires available.
     */
    synchronized void onUnavailable() { available = false; cancel(); }
    synchronized void close() { closed = true; onUnavailable(); }

    /**
     * Clearing active makes the running attempt discard its result; the disconnect is queued so
     * that a caller holding the lock does not block on the network.
     */
    private void cancel() { Attempt old = active; active = null; if (old != null) TIMEOUT.execute(old::disconnect); }
    private void notifyView() { if (available && !closed) activity.runOnUiThread(changed); }

    // Returns -1 when the boot count cannot be read.
    private int bootCount() {
        try { return Settings.Global.getInt(activity.getContentResolver(), Settings.Global.BOOT_COUNT, -1); }
        catch (SecurityException ignored) { return -1; }
    }

    private void request(boolean manual) {
        if (!available || closed || installedCode < 0 || (!manual && (!acknowledged() || !enabled()))) return;
        // If a check is already running, a manual request marks it manual so its outcome gets
        // reported, instead of starting a second one.
        if (active != null) { if (manual) { active.manual = true; manualResult = ""; notifyView(); } return; }
        long wall = System.currentTimeMillis(); long mono = SystemClock.elapsedRealtime();
        int boot = bootCount();
        // UpdatePolicy.due compares now with the stored wall, elapsed and boot values, which
        // default to -1 before the first check.
        if (!manual && !UpdatePolicy.due(wall, mono, boot, prefs.getLong("lastWall", -1),
                prefs.getLong("lastElapsed", -1), prefs.getInt("lastBoot", -1))) return;
        // Timestamps are saved before the fetch, so failed checks also count toward the spacing
        // between automatic checks.
        prefs.edit().putLong("lastWall", wall).putLong("lastElapsed", mono).putInt("lastBoot", boot).apply();
        Attempt attempt = new Attempt(manual); active = attempt; manualResult = "";
        // The notification lets the view show the check as in progress.
        NETWORK.execute(() -> run(attempt)); notifyView();
    }

    private void run(Attempt attempt) {
        HttpsURLConnection connection = null; UpdatePolicy.Release found = null;
        ScheduledFuture<?> watchdog = null;
        try {
            // An attempt cancelled while queued returns before opening a connection.
            synchronized (this) { if (active != attempt) return; }
            connection = source.connect();
            // The connection is published only if the attempt is still current, so cancel's
            // disconnect can reach it; otherwise finally closes it.
            synchronized (this) { if (active != attempt) return; attempt.connection = connection; }
            // Disconnects after 10 seconds to abort a read that takes too long.
            watchdog = TIMEOUT.schedule(attempt::disconnect, 10000L, TimeUnit.MILLISECONDS);
            found = UpdateFeed.read(connection);
        } catch (IOException | RuntimeException e) {
            NativeDiagnostics.record(activity, NativeDiagnostics.Code.UPDATE_CHECK_FAILED);
        } finally {
            if (watchdog != null) watchdog.cancel(false);
            if (connection != null) connection.disconnect();
            synchronized (this) {
                // Only the current attempt may clear active and store results; a cancelled attempt
                // leaves prefs untouched.
                if (active == attempt) {
                    active = null;
                    if (found != null) {
                        prefs.edit().putInt("seenCode", found.code).putString("seenName", found.name)
                                .putInt("seenMinSdk", found.minSdk).apply();
                        if (attempt.manual) {
                            // For example, with installed 22, found 23 and a minimum SDK above the
                            // device's, the check is not offered and gives "incompatible".
                            manualResult = found.offered(installedCode, Build.VERSION.SDK_INT) ? "available"
                                    : found.minSdk > Build.VERSION.SDK_INT && found.code > installedCode
                                    ? "incompatible" : "current";
                        }
                    } else if (attempt.manual) manualResult = "failed";
                    notifyView();
                }
            }
        }
    }

    /**
     * Runs on the UI thread and rechecks the same conditions as the newer-version notice before
     * launching the installer with the stored code and name; the lock is released before
     * startActivity.
     */
    void openIntegratedUpdate() {
        activity.runOnUiThread(() -> {
            int code; String name;
            synchronized (this) {
                code = prefs.getInt("seenCode", 0); name = prefs.getString("seenName", "");
                if (!available || closed || code <= installedCode
                        || prefs.getInt("seenMinSdk", Integer.MAX_VALUE) > Build.VERSION.SDK_INT) return;
            }
            Intent intent = new Intent(activity, UpdateInstallerActivity.class);
            intent.putExtra("code", code).putExtra("name", name); activity.startActivity(intent);
        });
    }

    /**
     * Uses the same gate as openIntegratedUpdate and then opens the download page in a browser,
     * showing a short toast if no activity can handle the link.
     */
    void openOfficialPage() {
        activity.runOnUiThread(() -> {
            synchronized (this) {
                if (!available || closed
                        || prefs.getInt("seenCode", 0) <= installedCode
                        || prefs.getInt("seenMinSdk", Integer.MAX_VALUE) > Build.VERSION.SDK_INT) return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://updates.example/world-calendars-android/publica/"));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try { activity.startActivity(intent); }
            catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity,
                        AppLanguage.string(activity, R.string.wc_no_browser),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
