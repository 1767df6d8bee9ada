/*
 * Checks that a JSON text is exactly one personal-agenda object of schema 4 holding at most 100
 * well-formed events with unique ids. It keeps the payload's UTF-8 bytes, compacted when needed to
 * fit the import limit, with their digest and event count. protectExisting compares two snapshots'
 * counts to decide whether an encrypted incoming payload meets an empty existing one.
 */
package com.gallavex.worldcalendars;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Validates a personal agenda payload and keeps its bytes, event count and digest. */
final class AgendaSnapshot {
    final String hash;
    final int count;
    final byte[] bytes;

    private AgendaSnapshot(byte[] bytes, String hash, int count) {
        this.bytes = bytes;
        this.hash = hash;
        this.count = count;
    }

    static AgendaSnapshot parse(String json) throws IOException, JSONException {
        // MAX_EXPORT_CHARS is 12 MiB of text, checked before parsing.
        if (json == null || json.length() > LocalFiles.MAX_EXPORT_CHARS) {
            throw new IOException("Invalid snapshot size");
        }
        JSONTokener tokener = new JSONTokener(json);
        Object parsed = tokener.nextValue();
        // nextClean returning 0 means only whitespace follows, so trailing text after the object
        // is rejected.
        if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new IOException("Invalid snapshot");
        }
        JSONObject root = (JSONObject) parsed;
        // Integer.valueOf(4).equals accepts only an integer 4; a schema written as 4.0 or "4"
        // fails.
        if (!Integer.valueOf(4).equals(root.opt("schema"))
                || !"GALLAVEX World Calendars".equals(root.opt("app"))
                || !"personal-agenda".equals(root.opt("type"))) {
            throw new IOException("Invalid agenda format");
        }
        JSONArray events = root.getJSONArray("events");
        if (events.length() > 100) throw new IOException("Too many agenda events");
        HashSet<String> identifiers = new HashSet<>();
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            Object identifier = event.opt("id");
            // Ids must be non-empty strings; HashSet.add returns false on a repeat, so a duplicate
            // id fails the event.
            if (!(identifier instanceof String) || ((String) identifier).isEmpty()
                    || !identifiers.add((String) identifier)
                    || !(event.opt("label") instanceof String)
                    || !(event.opt("iso") instanceof String)
                    || !(event.opt("calendar") instanceof String)) {
                throw new IOException("Invalid agenda event");
            }
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Fall back to the compact serialization when the source text is too large.
        if (bytes.length > LocalFiles.MAX_IMPORT) bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        // MAX_IMPORT is 6 MiB of UTF-8. If even the compact form exceeds it, the import fails.
        if (bytes.length > LocalFiles.MAX_IMPORT) throw new IOException("Snapshot exceeds import limit");
        return new AgendaSnapshot(bytes, AgendaBackupSeries.digest(bytes), events.length());
    }

    /**
     * True only for an encrypted incoming payload over an existing snapshot with no events, when
     * either replaceEmptyPlaintext is set or incoming has events. Example: existing count 0 and
     * incoming count 3 gives true; incoming null with the flag off gives false. existing must be
     * non-null.
     */
    static boolean protectExisting(
            boolean incomingEncrypted,
            AgendaSnapshot existing,
            AgendaSnapshot incoming,
            boolean replaceEmptyPlaintext
    ) {
        return incomingEncrypted && existing.count == 0
                && (replaceEmptyPlaintext || (incoming != null && incoming.count > 0));
    }
}
