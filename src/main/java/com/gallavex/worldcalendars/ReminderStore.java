/*
 * Stores reminder series in a binary file kept in no-backup storage, written through AtomicFile so
 * a write either replaces the previous file whole or is abandoned. parse turns a JSON array into
 * ReminderSeries objects, checking counts, unique ids, date strings, lead times, alert modes and
 * presentation fields. write emits a format tag, the series and an optional decision JSON block.
 * readPlan accepts four format tags, filling older formats' missing fields with the same defaults
 * parse uses, and returns series and decisions together as a Plan. A file that was never written
 * reads as an empty plan.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReminderStore {
  /**
   * Format tags stored as the file's first int. The first two carry no display time or color, and
   * FORMAT_RC4 also carries no alarm flag; write only ever emits the last two.
   */
  private static final int FORMAT_RC4 = 0x57435231;
  private static final int FORMAT_RC5 = 0x57435232;
  private static final int FORMAT = 0x57435233;
  private static final int FORMAT_WITH_DECISIONS = 0x57435234;
  static final int MAX_JSON_CHARS = 4_000_000;
  /**
   * Upper bound on the UTF-8 size of the decision JSON (196,608 bytes), enforced both when writing
   * and when reading.
   */
  private static final int MAX_DECISION_BYTES = 192 * 1024;

  private static AtomicFile file(Context context) {
    // Kept in no-backup storage.
    return new AtomicFile(new File(
        context.getNoBackupFilesDir(), "agenda-reminders.bin"));
  }

  /**
   * Parses reminder groups from JSON. A missing alert mode defaults to a
   * notification.
   */
  static List<ReminderSeries> parse(String json) throws JSONException {
    JSONArray entries = new JSONArray(json);
    if (entries.length() > ReminderSeries.MAX_GROUPS)
      throw new JSONException("Too many reminder groups");
    List<ReminderSeries> groups = new ArrayList<>();
    // Maps a day string to its epoch day across every group, so a date shared by many series is
    // parsed once; only strings that parsed successfully are cached.
    Map<String, Integer> epochDayCache = new HashMap<>();
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.getJSONObject(i);
      String id = entry.getString("id");
      // Set.add returns false for an id already seen anywhere earlier in the array.
      if (!ids.add(id))
        throw new JSONException("Duplicate reminder ID");
      JSONArray dateArray = entry.getJSONArray("dates");
      if (dateArray.length() > ReminderSeries.MAX_DATES)
        throw new JSONException("Too many dates");
      int[] dates = new int[dateArray.length()];
      for (int d = 0; d < dates.length; d++) {
        String day = dateArray.getString(d);
        Integer cached = epochDayCache.get(day);
        if (cached == null) {
          // Requiring ten characters limits input to the yyyy-mm-dd form with a four-digit year;
          // malformed text of that length makes LocalDate.parse throw a DateTimeParseException
          // rather than a JSONException.
          if (day.length() != 10)
            throw new JSONException("Invalid reminder date");
          // Epoch days for four-digit years fit in an int, so toIntExact does not overflow here;
          // the day after the epoch maps to 1.
          cached = Math.toIntExact(LocalDate.parse(day).toEpochDay());
          epochDayCache.put(day, cached);
        }
        dates[d] = cached;
      }

      Object offset = entry.get("minutes");
      // Only a value held as an Integer passes, so a quoted number or a fractional number such as
      // 10.5 is rejected.
      if (!(offset instanceof Integer))
        throw new JSONException("Invalid reminder lead time");

      Object modeObject = entry.has("alertMode") ? entry.get("alertMode") :
          "notification";
      // A present value must equal one of the two strings exactly, so a non-string value fails;
      // the series gets alarm set only for "alarm".
      if (!"alarm".equals(modeObject) &&
          !"notification".equals(modeObject))
        throw new JSONException("Invalid alert mode");
      String time = entry.getString("time");
      // Without a displayTime key the value is derived from time; without a color key it is the
      // empty string. Present values must be strings, so a JSON null or a number is rejected.
      Object displayTimeObject = entry.has("displayTime") ?
          entry.get("displayTime") : ReminderSeries.legacyDisplayTime(time);
      Object colorObject = entry.has("color") ? entry.get("color") : "";
      if (!(displayTimeObject instanceof String) ||
          !(colorObject instanceof String))
        throw new JSONException("Invalid event presentation");
      groups.add(new ReminderSeries(id, entry.getString("title"), time,
          (Integer) offset, dates, "alarm".equals(modeObject),
          (String) displayTimeObject, (String) colorObject));
    }
    return groups;
  }

  static void write(Context context, List<ReminderSeries> groups) throws IOException {
    write(context, groups, "[]");
  }

  static void write(Context context, List<ReminderSeries> groups, String decisionJson)
      throws IOException {
    // Exactly "[]" means no decisions, which selects FORMAT and omits the trailing block; any
    // other text is stored verbatim.
    byte[] decisions = "[]".equals(decisionJson) ? null :
        decisionJson.getBytes(StandardCharsets.UTF_8);
    // Checked before startWrite so an oversized payload leaves the existing file untouched.
    if (decisions != null && decisions.length > MAX_DECISION_BYTES)
      throw new IOException("Reminder decisions too large");
    AtomicFile store = file(context);
    FileOutputStream stream = store.startWrite();
    try {
      DataOutputStream out = new DataOutputStream(
          new BufferedOutputStream(stream));
      // Layout is the tag, the series count, then per series the id, title, time, minutes, alarm
      // flag, display time, color, day count and days, then for FORMAT_WITH_DECISIONS a
      // length-prefixed byte block. readPlan must read fields in this same order.
      out.writeInt(decisions == null ? FORMAT : FORMAT_WITH_DECISIONS);
      out.writeInt(groups.size());
      for (ReminderSeries group : groups) {
        // writeUTF throws UTFDataFormatException when a string's modified UTF-8 form exceeds
        // 65,535 bytes; the catch below then abandons the write.
        out.writeUTF(group.id);
        out.writeUTF(group.title);
        out.writeUTF(group.time.toString());
        out.writeInt(group.minutes);
        out.writeBoolean(group.alarm);
        out.writeUTF(group.displayTime);
        out.writeUTF(group.color);
        out.writeInt(group.days.length);
        for (int day : group.days)
          out.writeInt(day);
      }
      if (decisions != null) {
        out.writeInt(decisions.length);
        out.write(decisions);
      }
      // Flushes the buffer so every byte reaches the stream before finishWrite syncs and commits
      // it.
      out.flush();
      store.finishWrite(stream);
    } catch (IOException | RuntimeException e) {
      store.failWrite(stream);
      throw e;
    }
  }

  static List<ReminderSeries> read(Context context) throws IOException {
    return readPlan(context).groups;
  }

  static Plan readPlan(Context context) throws IOException {
    try (DataInputStream in = new DataInputStream(
        new BufferedInputStream(file(context).openRead()))) {
      int format = in.readInt();
      int count = in.readInt();
      // An unknown tag, a negative count or a count above MAX_GROUPS marks the file as corrupt.
      boolean hasPresentation = format == FORMAT || format == FORMAT_WITH_DECISIONS;
      boolean legacy = format == FORMAT_RC4 || format == FORMAT_RC5;
      if ((!hasPresentation && !legacy) || count < 0 || count > ReminderSeries.MAX_GROUPS)
        throw new IOException("Invalid reminder file");
      List<ReminderSeries> groups = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        String id = in.readUTF();
        String title = in.readUTF();
        String time = in.readUTF();
        int minutes = in.readInt();
        // For FORMAT_RC4 the short-circuit consumes no byte and alarm is false.
        boolean alarm = format != FORMAT_RC4 && in.readBoolean();
        String displayTime = hasPresentation ? in.readUTF() :
            ReminderSeries.legacyDisplayTime(time);
        String color = hasPresentation ? in.readUTF() : "";
        int dateCount = in.readInt();
        // Bounds the count before allocating, so a corrupt length cannot request a huge array.
        if (dateCount < 0 || dateCount > ReminderSeries.MAX_DATES)
          throw new IOException("Invalid reminder date count");
        int[] dates = new int[dateCount];
        for (int d = 0; d < dates.length; d++)
          dates[d] = in.readInt();
        groups.add(new ReminderSeries(id, title, time, minutes, dates, alarm,
            displayTime, color));
      }
      // Formats without a decision block report "[]", the same marker write treats as no
      // decisions.
      String decisions = "[]";
      if (format == FORMAT_WITH_DECISIONS) {
        int length = in.readInt();
        if (length < 0 || length > MAX_DECISION_BYTES)
          throw new IOException("Invalid decision length");
        byte[] bytes = new byte[length];
        // readFully throws EOFException if the file ends before the declared length.
        in.readFully(bytes);
        decisions = new String(bytes, StandardCharsets.UTF_8);
      }
      return new Plan(groups, decisions);
    } catch (FileNotFoundException missing) {
      // If the base file exists, the open failed for some other reason and the error propagates;
      // otherwise nothing was ever written and an empty, immutable list is returned.
      if (file(context).getBaseFile().exists())
        throw missing;
      return new Plan(Collections.emptyList(), "[]");
    }
  }

  /**
   * Pairs the decoded series with the raw decision JSON; both references are stored as given.
   */
  static final class Plan {
    final List<ReminderSeries> groups;
    final String decisions;

    Plan(List<ReminderSeries> groups, String decisions) {
      this.groups = groups;
      this.decisions = decisions;
    }
  }
}
