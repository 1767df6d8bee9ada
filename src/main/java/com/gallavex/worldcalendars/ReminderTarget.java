/*
 * Describes where an alert deep link points, either an agenda day, one event on a day or a test
 * reminder, and converts it to and from worldcalendars: URIs and JSON. parse accepts only URIs
 * that uri() itself would build for the decoded fields.
 */
package com.gallavex.worldcalendars;

import android.net.Uri;

import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

final class ReminderTarget {
  final String id;
  final String day;
  final boolean test;

  private ReminderTarget(String id, String day, boolean test) {
    this.id = id;
    this.day = day;
    this.test = test;
  }

  static boolean validDay(String day) {
    if (day == null || day.length() != 10)
      return false;
    try {
      LocalDate date = LocalDate.parse(day);
      // Comparing with toString rejects text that parses but is not in canonical form, and the
      // epoch-day bounds keep the day inside the range ReminderSeries covers.
      return day.equals(date.toString()) &&
          date.toEpochDay() >= ReminderSeries.FIRST_DAY &&
          date.toEpochDay() <= ReminderSeries.LAST_DAY;
    } catch (DateTimeException invalid) {
      return false;
    }
  }

  static Uri uri(String id, String day, boolean test) {
    String host = test ? "test-reminder" : id == null ? "agenda" : "event";
    Uri.Builder builder = new Uri.Builder()
        .scheme("worldcalendars")
        .authority(host)
        .appendPath(day);
    if (!test && id != null)
      builder.appendPath(id);

    return builder.build();
  }

  static ReminderTarget parse(Uri uri, boolean allowTest) {
    if (uri == null || !uri.isHierarchical() ||
        !"worldcalendars".equals(uri.getScheme()))
      return null;
    List<String> path = uri.getPathSegments();
    if (path.isEmpty() || !validDay(path.get(0)))
      return null;
    ReminderTarget target;
    String day = path.get(0);
    if ("agenda".equals(uri.getAuthority()) && path.size() == 1)
      target = new ReminderTarget(null, day, false);
    else if ("event".equals(uri.getAuthority()) &&
        path.size() == 2 && ReminderSeries.validId(path.get(1)))
      target = new ReminderTarget(path.get(1), day, false);
    else if (allowTest && "test-reminder".equals(uri.getAuthority()) && path.size() == 1)
      target = new ReminderTarget("test", day, true);
    else
      return null;
    // Rebuilding the URI and comparing rejects anything extra, such as a query, fragment, port or
    // differently encoded path.
    return uri.equals(uri(target.id, target.day, target.test)) ? target : null;
  }

  String json() {
    try {
      JSONObject value = new JSONObject().put("day", day);
      if (id != null)
        value.put("id", id);
      if (test)
        value.put("test", true);
      return value.toString();
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }
}
