/*
 * Keeps a bounded log of native failure codes in private SharedPreferences as a JSON array of enum
 * names, and builds a report from it. safeRead returns at most the last 64 entries and drops any
 * that no longer name a Code. record trims to 63 entries and appends one. report wraps the log
 * with app and device details, and clear removes it.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDiagnostics {
    private static final String STORE = "wc-local-diagnostics";
    private static final int LIMIT = 64;

    enum Code {
        INVENTORY_UNAVAILABLE, WEBVIEW_UNAVAILABLE, WEB_LOAD_FAILED, RENDERER_CRASHED,
        RENDERER_KILLED, RECOVERY_RETRY, UPDATE_CHECK_FAILED, UPDATE_DOWNLOAD_FAILED,
        UPDATE_INSTALL_FAILED, ALARM_SYNC_FAILED, ALARM_RESTORE_FAILED,
        EXACT_ALARM_FALLBACK
    }

    private NativeDiagnostics() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static JSONArray safeRead(Context context) {
        JSONArray stored = new JSONArray(), safe = new JSONArray();
        try {
            stored = new JSONArray(prefs(context).getString("codes", "[]"));
            // The start index keeps the newest LIMIT entries; with 70 stored, reading begins at
            // index 6.
            for (int i = Math.max(0, stored.length() - LIMIT); i < stored.length(); i++) {
                // An unknown or non-string entry is skipped on its own, so the rest survive; a
                // wholly unparseable value yields an empty array.
                try { safe.put(Code.valueOf(stored.getString(i)).name()); }
                catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return safe;
    }

    static synchronized void record(Context context, Code code) {
        try {
            JSONArray stored = safeRead(context), safe = new JSONArray();
            // Keeps LIMIT - 1 entries so the total is LIMIT after the append; with 64 stored,
            // copying starts at index 1 and 63 remain.
            for (int i = Math.max(0, stored.length() - LIMIT + 1); i < stored.length(); i++) {
                safe.put(stored.getString(i));
            }
            safe.put(code.name());
            // apply writes asynchronously, and the class lock orders concurrent record calls.
            prefs(context).edit().putString("codes", safe.toString()).apply();
        } catch (Exception failure) {
            // Recording is best effort; failures are ignored.
        }
    }

    static synchronized byte[] report(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        JSONObject payload = new JSONObject()
                .put("schema", 1)
                .put("appVersion", info.versionName)
                .put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode)
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("androidRelease", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("events", safeRead(context));
        // Pretty-printed with a two-space indent and a trailing newline, encoded as UTF-8.
        return (payload.toString(2) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static synchronized void clear(Context context) {
        prefs(context).edit().remove("codes").apply();
    }
}
