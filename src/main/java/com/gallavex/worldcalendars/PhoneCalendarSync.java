/*
 * Keeps one chosen phone calendar in step with a World Calendars agenda, storing settings, the
 * last accepted agenda and a journal of event row ids as JSON files in no-backup storage. Every
 * entry point is static and synchronized and builds a fresh instance that rereads settings from
 * disk, so nothing is cached between calls; changes reach disk through message or write. select
 * records the target calendar and a random namespace, submit validates and stores an agenda and
 * then reconciles, and retry reconciles the stored agenda again only while it is marked fresh.
 * Reconcile upserts each indexed event and deletes events missing from the agenda only after every
 * upsert succeeded and no confirmation is required.
 */
package com.gallavex.worldcalendars;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PhoneCalendarSync {
    /**
     * Size cap of 6 MiB, applied to incoming JSON (both its char count and its UTF-8 byte count)
     * and to every file read or written here.
     */
    private static final int LIMIT = 6 * 1024 * 1024;
    private static final String PERMISSION =
        "Calendar access is required. Allow access in Android settings, then tap Update now.";
    private static final String PENDING =
        "Phone calendar update pending. Tap Update now after checking the calendar and permissions.";
    private static final String WAITING =
        "Waiting for the current World Calendars agenda.";
    private static final String CONFIRM =
        "The loaded agenda has fewer linked events. Tap Update now to apply the current agenda to the phone calendar.";
    private final Context context;
    private final File folder;
    private final AtomicFile settingsFile;
    /**
     * In-memory copy of the settings file loaded by the constructor; edits persist only when
     * message or write(settingsFile, ...) runs afterwards.
     */
    private final JSONObject settings;

    /**
     * A missing settings file yields an empty object. A stored target is checked through identity,
     * which throws unless id, account, type and key are all strings, and non-empty settings
     * without a namespace are rejected.
     */
    private PhoneCalendarSync(Context context) throws Exception {
        this.context = context;
        folder = new File(context.getNoBackupFilesDir(), "phone-calendar");
        settingsFile = file("settings");
        settings = read(settingsFile);
        if (settings.has("target")) identity(settings.getJSONObject("target"));
        if (settings.length() != 0 && !settings.has("namespace")) {
            throw new IOException("Missing calendar namespace");
        }
    }

    static synchronized JSONObject status(Context context) throws Exception {
        return new PhoneCalendarSync(context).state();
    }

    static synchronized JSONObject select(Context context, JSONObject selected)
        throws Exception {
        return new PhoneCalendarSync(context).enable(selected);
    }

    /**
     * An empty id pauses syncing: target and fresh are dropped, but the namespace and the
     * per-calendar files stay, so selecting the same calendar again rebuilds the same markers and
     * journal file names.
     */
    static synchronized JSONObject select(Context context, String calendarId)
        throws Exception {
        PhoneCalendarSync state = new PhoneCalendarSync(context);
        if (calendarId.isEmpty()) {
            state.settings.remove("target");
            state.settings.remove("fresh");
            if (state.settings.has("namespace")) {
                state.message(
                    "Paused. Previously published events stay in their phone calendar."
                );
            }
            return state.state();
        }
        JSONArray calendars = new PhoneCalendarProvider(context).calendars();
        return state.enable(find(calendars, calendarId));
    }

    /**
     * With no target this returns the current status and does nothing else. An unreadable agenda
     * clears fresh, so retry cannot replay the previously stored one.
     */
    static synchronized JSONObject submit(
        Context context,
        String json,
        boolean destructive
    ) throws Exception {
        PhoneCalendarSync state = new PhoneCalendarSync(context);
        if (state.target() == null) return state.state();
        JSONObject agenda;
        JSONObject index;
        try {
            agenda = parse(json);
            index = index(agenda);
        } catch (Exception invalid) {
            state.settings.put("fresh", false);
            state.message(
                "The current agenda could not be read. Reopen World Calendars and tap "
                    + "Update now."
            );
            return state.state();
        }
        // The agenda is stored under the target's own file before publishing, which lets retry
        // replay it later without a new submit.
        state.write(state.destinationFile("agenda"), agenda);
        state.settings.put("fresh", true);
        state.message(PENDING);
        return state.reconcile(index, destructive);
    }

    /**
     * Replays the stored agenda only while fresh is true, and never with destructive set.
     */
    static synchronized JSONObject retry(Context context) throws Exception {
        PhoneCalendarSync state = new PhoneCalendarSync(context);
        if (state.target() == null || !state.settings.optBoolean("fresh")) {
            return state.state();
        }
        JSONObject index =
            index(state.read(state.destinationFile("agenda")));
        return state.reconcile(index, false);
    }

    /**
     * The chosen calendar is looked up again in the provider list, and its identity string must
     * match, so a row whose id now belongs to another account, type or key is refused. Switching
     * to a different calendar while one is targeted throws until select is called with an empty
     * id. The namespace is created once and survives pauses; fresh starts false, so retry waits
     * for the next submit.
     */
    private JSONObject enable(JSONObject selected) throws Exception {
        if (!permitted()) throw new IOException("Calendar access required");
        String selectedIdentity = identity(selected);
        PhoneCalendarProvider provider = new PhoneCalendarProvider(context);
        JSONObject checked = find(provider.calendars(), selected.getString("id"));
        if (!identity(checked).equals(selectedIdentity)) {
            throw new IOException("Calendar changed; choose again");
        }
        if (target() != null && !identity(target()).equals(selectedIdentity)) {
            throw new IOException("Pause before changing calendars");
        }
        if (!settings.has("namespace")) {
            settings.put("namespace", UUID.randomUUID().toString());
        }
        settings.put("target", checked);
        settings.put("fresh", false);
        message(WAITING);
        return state();
    }

    /**
     * Permission is checked first, then the target is confirmed and bound; any failure there only
     * sets a message and returns status without touching the journal.
     */
    private JSONObject reconcile(JSONObject indexed, boolean destructive)
        throws Exception {
        if (!permitted()) {
            message(PERMISSION);
            return state();
        }
        JSONObject target = target();
        PhoneCalendarProvider provider = new PhoneCalendarProvider(context);
        try {
            JSONObject checked =
                find(provider.calendars(), target.getString("id"));
            if (!identity(checked).equals(identity(target))) {
                throw new IOException("Changed calendar");
            }
            provider.bind(target);
        } catch (Exception unavailable) {
            message(
                "The selected phone calendar is unavailable. Check that it is visible "
                    + "and writable, or pause and choose another."
            );
            return state();
        }
        long calendarId = Long.parseLong(target.getString("id"));
        AtomicFile linksFile = destinationFile("links");
        // The journal maps each event key to a provider row id, where 0 means no row is known yet;
        // a non-numeric or negative entry aborts the whole run.
        JSONObject links = read(linksFile);
        List<String> absent = new ArrayList<>();
        Iterator<String> names = links.keys();
        while (names.hasNext()) {
            String identity = names.next();
            if (!(links.get(identity) instanceof Number)
                || links.getLong(identity) < 0) throw new IOException("Invalid link journal");
            if (!indexed.has(identity)) absent.add(identity);
        }
        boolean changedJournal = false;
        // Every wanted key is added to the journal with 0 and the journal is saved before any
        // upsert runs.
        Iterator<String> wanted = indexed.keys();
        while (wanted.hasNext()) {
            String identity = wanted.next();
            if (!links.has(identity)) {
                links.put(identity, 0L);
                changedJournal = true;
            }
        }
        if (changedJournal) write(linksFile, links);
        // Each event is upserted on its own: a failure or a row id of 0 or less marks the run
        // unfinished but the loop continues, and the event's previous row id stays in the journal.
        Iterator<String> pending = indexed.keys();
        boolean remaining = false;
        while (pending.hasNext()) {
            String identity = pending.next();
            try {
                long rowId = provider.upsert(
                    calendarId,
                    marker(target, identity),
                    indexed.getJSONObject(identity),
                    links.getLong(identity)
                );
                if (rowId <= 0) throw new IOException("Missing event link");
                links.put(identity, rowId);
            } catch (Exception failed) {
                remaining = true;
            }
        }
        // Example: journal {a:5, b:7} and an agenda holding only a give absent = [b]. With
        // destructive true the warning holds, b keeps its row and CONFIRM is shown; with false and
        // every upsert succeeding, b's row is removed and b leaves the journal.
        boolean warning = destructive && !absent.isEmpty();
        if (!remaining && !warning) {
            for (String identity : absent) {
                try {
                    provider.remove(
                        calendarId,
                        marker(target, identity),
                        links.getLong(identity)
                    );
                    links.remove(identity);
                } catch (Exception failed) {
                    remaining = true;
                }
            }
        }
        // Saved even after failures, so the row ids of events that did succeed are kept.
        write(linksFile, links);
        // Message precedence: unfinished work first, then the confirmation request, then up to
        // date.
        if (remaining) message(permitted() ? PENDING : PERMISSION);
        else if (warning) message(CONFIRM);
        else message(indexed.length() == 0
            ? "The phone calendar is up to date. No World Calendars events to show."
            : "The phone calendar is up to date.");
        return state();
    }

    /**
     * linked counts journal entries with a positive row id for the current target only. Without
     * permission, PERMISSION is reported while a target is set but is not saved, and busy is
     * always false.
     */
    private JSONObject state() throws Exception {
        JSONObject target = target();
        boolean permitted = permitted();
        JSONObject status = new JSONObject();
        String name = target == null ? "" : target.getString("name");
        int linked = 0;
        if (target != null) {
            JSONObject links = read(destinationFile("links"));
            Iterator<String> keys = links.keys();
            while (keys.hasNext()) {
                if (links.getLong(keys.next()) > 0) linked++;
            }
        }
        String currentMessage = target == null || permitted
            ? settings.optString("message", "")
            : PERMISSION;
        return status
            .put("enabled", target != null)
            .put("permission", permitted)
            .put("calendarId", target == null ? "" : target.getString("id"))
            .put("name", name)
            .put("calendarName", name)
            .put("linked", linked)
            .put("busy", false)
            .put("message", currentMessage)
            .put("lastMessage", currentMessage);
    }

    private void message(String value) throws Exception {
        settings.put("message", value);
        write(settingsFile, settings);
    }

    /**
     * Both read and write calendar permissions must be granted; either one missing counts as no
     * access.
     */
    private boolean permitted() {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED
            && context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    private JSONObject target() throws Exception {
        return settings.has("target") ? settings.getJSONObject("target") : null;
    }

    /**
     * Matches the id by exact string comparison and throws IOException when no calendar in the
     * list has it.
     */
    private static JSONObject find(JSONArray calendars, String calendarId)
        throws Exception {
        for (int index = 0; index < calendars.length(); index++) {
            JSONObject calendar = calendars.getJSONObject(index);
            if (calendarId.equals(calendar.getString("id"))) return calendar;
        }
        throw new IOException("Calendar unavailable");
    }

    /**
     * Joins id, account, type and key into one JSON array string, so two calendars compare equal
     * only when all four fields match.
     */
    private static String identity(JSONObject target) throws Exception {
        return new JSONArray()
            .put(target.getString("id"))
            .put(target.getString("account"))
            .put(target.getString("type"))
            .put(target.getString("key"))
            .toString();
    }

    /**
     * Hashes namespace, calendar identity and event key together, so the same event key yields a
     * different marker in another calendar or under another namespace.
     */
    private String marker(JSONObject target, String identity) throws Exception {
        return hash(new JSONArray()
            .put(settings.getString("namespace"))
            .put(identity(target))
            .put(identity)
            .toString());
    }

    /**
     * Needs a target; names each per-calendar file after a hash of the calendar identity plus the
     * role, such as agenda or links.
     */
    private AtomicFile destinationFile(String role) throws Exception {
        return file(hash(identity(target())) + "-" + role);
    }

    private AtomicFile file(String name) {
        return new AtomicFile(new File(folder, name + ".json"));
    }

    private static String hash(String value) {
        return AgendaBackupSeries.digest(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The char-count test runs before encoding so oversized input is rejected without building its
     * byte array; the byte test then catches multi-byte text that fits in chars but not in bytes.
     */
    private static JSONObject parse(String json) throws Exception {
        if (json == null || json.length() > LIMIT
            || json.getBytes(StandardCharsets.UTF_8).length > LIMIT) {
            throw new IOException("Invalid calendar data size");
        }
        JSONTokener tokener = new JSONTokener(json);
        Object value = tokener.nextValue();
        // nextClean returning anything other than 0 means text follows the object, and the input
        // is rejected.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IOException("Invalid calendar data");
        }
        return (JSONObject) value;
    }

    /**
     * Returns the events keyed by their key, all validated before any phone calendar write.
     */
    private static JSONObject index(JSONObject agenda) throws Exception {
        // Only a schema that the tokener parsed as the integer 1 passes; 1.0 or the string "1" are
        // rejected.
        if (!Integer.valueOf(1).equals(agenda.opt("schema"))) {
            throw new IOException("Unsupported calendar projection");
        }
        JSONArray events = agenda.getJSONArray("events");
        if (events.length() > 100) {
            throw new IOException("Too many calendar entries");
        }
        JSONObject indexed = new JSONObject();
        ZoneId zone = ZoneId.systemDefault();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            Object key = event.get("key");
            // Keys must be 1 to 160 characters from letters, digits, colon, underscore and hyphen
            // and must be unique; title must be a non-blank string, and iso and time must be
            // strings.
            if (!(key instanceof String) || !((String) key).matches("[a-zA-Z0-9:_-]{1,160}")
                || indexed.has((String) key) || !(event.get("title") instanceof String)
                || event.getString("title").trim().isEmpty()
                || !(event.get("iso") instanceof String)
                || !(event.get("time") instanceof String)) {
                throw new IOException("Invalid calendar entry");
            }
            // Validate each entry's values before publishing starts.
            PhoneCalendarProvider.eventValues(event, zone);
            indexed.put((String) key, event);
        }
        return indexed;
    }

    /**
     * The file is read in full using the size reported by its channel; empty files and files over
     * the cap are rejected.
     */
    private JSONObject read(AtomicFile file) throws Exception {
        try (FileInputStream input = file.openRead()) {
            long size = input.getChannel().size();
            if (size <= 0 || size > LIMIT) throw new IOException("Invalid calendar file size");
            byte[] data = new byte[(int) size];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) throw new IOException("Incomplete calendar file");
                offset += read;
            }
            return parse(new String(data, StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            // An empty object is returned only when neither the base file nor its AtomicFile
            // backup exists; otherwise the error is rethrown so an existing but unopenable file is
            // never read as empty.
            if (file.getBaseFile().exists()
                || new File(file.getBaseFile().getPath() + ".bak").exists()) throw missing;
            return new JSONObject();
        }
    }

    /**
     * The size is checked before any disk access, and the directory is checked again after mkdirs
     * in case it already existed.
     */
    private void write(AtomicFile file, JSONObject data) throws Exception {
        byte[] bytes = data.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > LIMIT) throw new IOException("Calendar file is too large");
        if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
            throw new IOException("Calendar storage unavailable");
        }
        FileOutputStream output = file.startWrite();
        try {
            output.write(bytes);
            // Syncing before finishWrite puts the bytes on disk before the new file replaces the
            // old one; on failure failWrite discards the partial write, so the previous content
            // remains.
            output.getFD().sync();
            file.finishWrite(output);
        } catch (IOException | RuntimeException failure) {
            file.failWrite(output);
            throw failure;
        }
    }
}
