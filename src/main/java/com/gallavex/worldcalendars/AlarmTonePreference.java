/*
 * Keeps the chosen alarm tone: builds the system ringtone picker intent, validates and stores the
 * picked content URI with a display title, and manages a persistable read grant for it. An empty
 * stored URI means the system default alarm tone, which both toneUri() and label() fall back to.
 * applyResult() is the only writer; it records whether a persistable grant is held so that the
 * grant of a replaced tone can be released. Titles come from the provider's "title" column, else
 * its display name, with control and format characters replaced and length capped at 96.
 */
package com.gallavex.worldcalendars;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

final class AlarmTonePreference {
    static final int PICK = 104;
    static final String DEFAULT_LABEL = "System default";

    private static final String PREFS = "agenda_alarm_tone";
    private static final String URI_KEY = "uri";
    private static final String TITLE_KEY = "title";
    private static final String GRANTED_KEY = "persisted_read";
    /**
     * Stored as the title when the provider gives none; label() maps it to a localised string
     * rather than showing it.
     */
    private static final String CUSTOM_LABEL = "Selected alarm tone";

    private AlarmTonePreference() {
    }

    static Uri toneUri(Context context) {
        String value = preferences(context).getString(URI_KEY, "");
        // No stored value means the system default alarm URI.
        return value.isEmpty() ? Settings.System.DEFAULT_ALARM_ALERT_URI : Uri.parse(value);
    }

    /**
     * No stored URI gives the localised default label; an empty or placeholder title gives the
     * localised "selected" label; otherwise the provider's stored title is returned.
     */
    static String label(Context context) {
        SharedPreferences values = preferences(context);
        if (values.getString(URI_KEY, "").isEmpty())
            return AppLanguage.string(context, R.string.wc_default_tone);
        String label = values.getString(TITLE_KEY, "");
        if (label.isEmpty() || CUSTOM_LABEL.equals(label))
            return AppLanguage.string(context, R.string.wc_selected_tone);
        return label;
    }

    /**
     * The silent entry is hidden and the current tone, the system default when none is stored, is
     * preselected.
     */
    static Intent picker(Context context) {
        return new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        RingtoneManager.TYPE_ALARM)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        AppLanguage.string(context, R.string.wc_choose_alarm_tone))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                        Settings.System.DEFAULT_ALARM_ALERT_URI)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, toneUri(context));
    }

    /**
     * Accepts only content URIs with a non-empty authority and at most 4096 characters; null and
     * every other scheme are rejected.
     */
    static boolean accepts(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && uri.getAuthority() != null && !uri.getAuthority().isEmpty()
                && uri.toString().length() <= 4096;
    }

    static boolean applyResult(Context context, Intent data) {
        if (data == null) return false;
        Uri selected;
        try {
            // A malformed extra can throw while unparcelling, which is treated as no result.
            selected = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        } catch (RuntimeException malformed) {
            return false;
        }
        if (!accepts(selected)) return false;

        SharedPreferences values = preferences(context);
        String previous = values.getString(URI_KEY, "");
        boolean previousGranted = values.getBoolean(GRANTED_KEY, false);
        // Picking the default clears all three keys and releases any grant held on the previous
        // tone.
        if (Settings.System.DEFAULT_ALARM_ALERT_URI.equals(selected)) {
            values.edit().remove(URI_KEY).remove(TITLE_KEY).remove(GRANTED_KEY).apply();
            if (previousGranted) releaseGrant(context, previous);
            return true;
        }

        // Re-picking the same URI keeps the existing grant instead of taking it again.
        boolean granted = previousGranted && previous.equals(selected.toString());
        // A persistable grant is only taken when the result carries both the persistable and the
        // read grant flags.
        if (!granted && (data.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0
                && (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                context.getContentResolver().takePersistableUriPermission(
                        selected, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                granted = true;
            } catch (SecurityException unavailableOnSomeProviders) {
                // Not every provider offers a persistable grant.
            }
        }
        String title = displayName(context.getContentResolver(), selected, "title");
        // Falls back to the display name when the provider has no usable title column.
        if (title.isEmpty()) title = displayName(context.getContentResolver(),
                selected, OpenableColumns.DISPLAY_NAME);
        // The granted flag is stored so a later selection knows whether there is a grant to
        // release.
        values.edit()
                .putString(URI_KEY, selected.toString())
                .putBoolean(GRANTED_KEY, granted)
                .putString(TITLE_KEY, title.isEmpty() ? CUSTOM_LABEL : title)
                .apply();
        // The old grant is released only after the new choice is stored, and only if the URI
        // changed.
        if (previousGranted && !previous.equals(selected.toString()))
            releaseGrant(context, previous);
        return true;
    }

    private static void releaseGrant(Context context, String value) {
        if (value.isEmpty()) return;
        try {
            context.getContentResolver().releasePersistableUriPermission(
                    Uri.parse(value), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // The grant may already be gone.
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Queries one column and returns "" for a null or empty cursor, a missing or null column, or
     * any runtime failure; e.g. "Bell\n" becomes "Bell " and then "Bell" after trim.
     */
    private static String displayName(ContentResolver resolver, Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[] { column },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0 && !cursor.isNull(index)) {
                    String title = cursor.getString(index)
                            .replaceAll("[\\p{Cntrl}\\p{Cf}]", " ")
                            .trim();
                    return title.substring(0, Math.min(96, title.length()));
                }
            }
        } catch (RuntimeException unavailable) {
            return "";
        }
        return "";
    }
}
