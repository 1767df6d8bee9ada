/*
 * Draws each placed month widget as RemoteViews in draw. Per-widget page state lives in the
 * "world_month_widget" preferences under month_<id> and year_<id>, beside one "selected" day
 * shared by all widgets. Button taps and year cards send page broadcasts to onReceive, which
 * changes the stored page and redraws that widget. An id of -1, which the refresh alarm carries,
 * redraws every widget instead. Each draw reads the widget's appearance, agenda events and day
 * colour marks. It lays out a month grid or a twelve-card year page and a footer, then sets the
 * alarm for the next transition.
 */
package com.gallavex.worldcalendars;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The home-screen month widget: a month or year page per placed widget, the agenda's events and
 * day colours on their days, and a footer after the widget's appearance.
 */
public final class WorldMonthWidget extends AppWidgetProvider {
    /**
     * Preference file holding month_<id>, year_<id> and the shared "selected" day.
     */
    private static final String PREFERENCES = "world_month_widget";
    /**
     * Appended to the package name to form the page broadcast's action; onReceive handles no other
     * action itself.
     */
    private static final String PAGE = ".WIDGET_PAGE";
    /**
     * Paired by index with BUTTONS: draw wires BUTTONS[i] to COMMANDS[i], so both arrays must keep
     * the same order and length.
     */
    private static final String[] COMMANDS = {"previous", "next", "today", "toggle", "refresh"};
    private static final int[] BUTTONS = {R.id.month_previous, R.id.month_next,
            R.id.month_goto_today, R.id.month_view_toggle, R.id.month_refresh};
    /**
     * At most this many event titles per day cell; the rest become a count line.
     */
    private static final int MORE_AFTER = 2;

    static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) return;
        for (int id : manager.getAppWidgetIds(new ComponentName(context, WorldMonthWidget.class))) {
            manager.updateAppWidget(id, draw(context, manager, id));
        }
    }

    /** Keeps the popup's day as the selected one when it is a real day in the calendar's range. */
    static void noteSelection(Context context, Intent intent) {
        // A null intent or missing extra gives null; LocalDate.parse then throws
        // NullPointerException, which is caught below, so nothing is stored.
        String day = intent == null ? null : intent.getStringExtra("world.widget.day");
        try {
            LocalDate date = LocalDate.parse(day);
            // Keeps only text that reads back identically and years 1700 to 2200; for example,
            // 1699-12-31 is ignored.
            if (!date.toString().equals(day) || date.getYear() < 1700 || date.getYear() > 2200) return;
        } catch (DateTimeException | NullPointerException invalid) {
            return;
        }
        // The selection is shared, so every widget is redrawn to move its outline and footer.
        prefs(context).edit().putString("selected", day).apply();
        refreshAll(context);
    }

    @Override public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        for (int id : ids) manager.updateAppWidget(id, draw(context, manager, id));
    }

    @Override public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                                    int id, Bundle options) {
        // Size decides the full or small map and whether year cards show dates, so a resize needs
        // a redraw.
        manager.updateAppWidget(id, draw(context, manager, id));
    }

    @Override public void onReceive(Context context, Intent intent) {
        // Runs first so the standard widget broadcasts still reach onUpdate, onDeleted and the
        // other callbacks.
        super.onReceive(context, intent);
        if (!(context.getPackageName() + PAGE).equals(intent.getAction())) return;
        // The refresh alarm's broadcast carries -1 and redraws every widget.
        int id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        if (id == -1) {
            refreshAll(context);
            return;
        }
        String command = intent.getStringExtra("command");
        SharedPreferences preferences = prefs(context);
        YearMonth month = month(preferences, id);
        boolean year = preferences.getBoolean("year_" + id, false);
        if ("previous".equals(command) || "next".equals(command)) {
            // Next steps by +1 and previous by -1; WidgetInteractivePolicy.move receives the year
            // flag along with the step.
            month = WidgetInteractivePolicy.move(month, year, "next".equals(command) ? 1 : -1);
        } else if ("today".equals(command)) {
            // Refresh and unknown commands change nothing, but still store and redraw below.
            month = YearMonth.now();
        } else if ("toggle".equals(command)) {
            year = !year;
        } else if ("month".equals(command)) {
            // Sent by a year card: it opens that month and switches back to the month view.
            month = WidgetInteractivePolicy.page(YearMonth.parse(intent.getStringExtra("month")));
            year = false;
        }
        // Stored as text such as "2024-05", which month() parses back.
        preferences.edit().putString("month_" + id, month.toString()).putBoolean("year_" + id, year).apply();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(id, draw(context, manager, id));
    }

    @Override public void onDeleted(Context context, int[] ids) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (int id : ids) {
            // Clears this widget's appearance and page state; the shared selected day stays.
            WidgetAppearance.remove(context, id);
            editor.remove("month_" + id).remove("year_" + id);
        }
        editor.apply();
    }

    @Override public void onRestored(Context context, int[] oldIds, int[] newIds) {
        // Ids are paired by position; extra ids on either side are skipped.
        for (int i = 0; i < oldIds.length && i < newIds.length; i++) {
            WidgetAppearance.remap(context, oldIds[i], newIds[i]);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static YearMonth month(SharedPreferences preferences, int id) {
        try {
            // An absent value defaults to this month; a stored value that fails to parse falls
            // back to this month too.
            return WidgetInteractivePolicy.page(YearMonth.parse(
                    preferences.getString("month_" + id, YearMonth.now().toString())));
        } catch (DateTimeException stored) {
            return YearMonth.now();
        }
    }

    private static RemoteViews draw(Context context, AppWidgetManager manager, int id) {
        // The localized context supplies strings and layout direction; the locale names months and
        // weekdays.
        Context localized = AppLanguage.context(context);
        Locale locale = AppLanguage.locale(context);
        WidgetAppearance look = WidgetAppearance.forWidget(context, id);
        SharedPreferences preferences = prefs(context);
        YearMonth month = month(preferences, id);
        boolean year = preferences.getBoolean("year_" + id, false);
        LocalDate today = LocalDate.now();
        LocalDate selected = selected(preferences, today);
        boolean rtl = localized.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL;
        String pkg = context.getPackageName();
        RemoteViews root = new RemoteViews(pkg, rtl ? R.layout.month_widget_rtl : R.layout.month_widget_ltr);
        Bundle options = manager.getAppWidgetOptions(id);
        float density = context.getResources().getDisplayMetrics().density;
        // The options give sizes in dp, 300 wide and 420 high when missing; density converts them
        // to pixels, for example 300 × 2.625 = 787.5, rounded to 788.
        int width = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300) * density);
        int height = Math.round(options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 420) * density);

        root.setImageViewResource(R.id.month_background, look.surfaceResource());
        root.setInt(R.id.month_background, "setImageAlpha", look.panelAlpha());
        // Exactly one of the two map views is visible; both take the motif and its alpha.
        boolean fullMap = WidgetAppearance.showFullMap(width, height);
        int map = fullMap ? R.id.month_map_full : R.id.month_map;
        root.setViewVisibility(fullMap ? R.id.month_map : R.id.month_map_full, View.GONE);
        root.setViewVisibility(map, View.VISIBLE);
        root.setImageViewResource(map, look.motifResource());
        root.setInt(map, "setImageAlpha", look.mapAlpha());
        // Percent to factor: a typeScale of 110 gives 1.1.
        float scale = look.typeScale / 100f;
        // The year page's caption is the year alone; the month page shows the full standalone
        // month name and the year.
        root.setTextViewText(R.id.month_caption, year ? Integer.toString(month.getYear())
                : month.getMonth().getDisplayName(TextStyle.FULL_STANDALONE, locale) + " " + month.getYear());
        root.setTextViewTextSize(R.id.month_caption, TypedValue.COMPLEX_UNIT_SP, 17 * scale);
        root.setTextColor(R.id.month_caption, look.textColor());
        root.setTextViewText(R.id.month_view_toggle, localized.getString(
                year ? R.string.wc_widget_month : R.string.wc_widget_year));
        for (int i = 0; i < BUTTONS.length; i++) {
            root.setTextColor(BUTTONS[i], look.accentColor());
            root.setOnClickPendingIntent(BUTTONS[i], page(context, id, COMMANDS[i], null));
        }
        root.setOnClickPendingIntent(R.id.month_add, entry(context, "add", selected));
        // Request code and data both carry the widget id, so every widget keeps its own configure
        // PendingIntent; intents that differ only in extras would share one.
        root.setOnClickPendingIntent(R.id.month_configure, PendingIntent.getActivity(context, id,
                new Intent(context, WidgetStudioActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .setData(Uri.parse("worldcalendars-widget://configure/" + id))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE));
        root.setTextColor(R.id.month_configure, look.accentColor());
        root.setTextColor(R.id.month_add, look.accentColor());

        // Empties the containers so only the rows added below are shown.
        root.removeAllViews(R.id.month_weekdays);
        root.removeAllViews(R.id.month_weeks);
        // Filled only by drawMonth with today's event times; on the year page it stays empty.
        List<String> clocks = new ArrayList<>();
        if (year) {
            root.setViewVisibility(R.id.month_weekdays, View.GONE);
            root.setViewVisibility(R.id.month_gap_art, View.GONE);
            drawYear(context, root, id, month, today, look, locale,
                    WidgetInteractivePolicy.miniatureDates(width, height, density));
        } else {
            root.setViewVisibility(R.id.month_weekdays, View.VISIBLE);
            drawMonth(context, localized, root, month, today, selected, look, locale, clocks);
            // Gap art appears only when the month takes fewer than six week rows and the look's
            // gap alpha is above zero.
            boolean gap = WidgetInteractivePolicy.weeks(month) < 6 && look.gapAlpha() > 0;
            root.setViewVisibility(R.id.month_gap_art, gap ? View.VISIBLE : View.GONE);
            root.setImageViewResource(R.id.month_gap_art, look.motifResource());
            root.setInt(R.id.month_gap_art, "setImageAlpha", look.gapAlpha());
        }
        drawFooter(context, localized, root, look, today, selected, locale);
        // Every draw sets the same refresh PendingIntent, so each new alarm replaces the earlier
        // one.
        schedule(context, WidgetInteractivePolicy.nextTransition(LocalDateTime.now(), clocks));
        return root;
    }

    private static LocalDate selected(SharedPreferences preferences, LocalDate today) {
        try {
            // An absent selection defaults to today; a damaged stored value falls back to today as
            // well.
            return LocalDate.parse(preferences.getString("selected", today.toString()));
        } catch (DateTimeException stored) {
            return today;
        }
    }

    private static void drawMonth(Context context, Context localized, RemoteViews root,
                                  YearMonth month, LocalDate today, LocalDate selected,
                                  WidgetAppearance look, Locale locale, List<String> clocks) {
        String pkg = context.getPackageName();
        LocalDate first = month.atDay(1);
        // Steps back to the Monday on or before the 1st: getValue runs from Monday = 1 to Sunday =
        // 7, so a Thursday 1st goes back 3 days.
        LocalDate start = first.minusDays(first.getDayOfWeek().getValue() - 1);
        // Labels come from the first week's dates, so the header starts on Monday in every locale.
        for (int i = 0; i < 7; i++) {
            LocalDate day = start.plusDays(i);
            RemoteViews weekday = new RemoteViews(pkg, R.layout.month_widget_weekday);
            weekday.setTextViewText(R.id.month_weekday,
                    day.getDayOfWeek().getDisplayName(TextStyle.SHORT_STANDALONE, locale));
            weekday.setTextColor(R.id.month_weekday, WidgetInteractivePolicy.weekend(day)
                    ? weekendText(look) : look.mutedColor());
            root.addView(R.id.month_weekdays, weekday);
        }
        Map<LocalDate, List<WidgetAgenda.Entry>> events;
        try {
            // Loads three months from the grid's first month, covering leading days from the month
            // before and trailing days after. A failure leaves an empty map, so the grid still
            // draws without events.
            events = WidgetAgenda.months(context, YearMonth.from(start), 3);
        } catch (IOException | RuntimeException unreadable) {
            events = new HashMap<>();
        }
        // Today's event times feed nextTransition, so the widget redraws at those clocks.
        for (WidgetAgenda.Entry entry : events.getOrDefault(today, Collections.emptyList())) {
            clocks.add(entry.time);
        }
        int weeks = WidgetInteractivePolicy.weeks(month);
        for (int week = 0; week < weeks; week++) {
            RemoteViews row = new RemoteViews(pkg, R.layout.month_widget_week);
            for (int i = 0; i < 7; i++) {
                // A long multiplier keeps the day offset in long arithmetic for plusDays.
                LocalDate day = start.plusDays(week * 7L + i);
                row.addView(R.id.month_cells, cell(context, localized, day, month, today, selected,
                        look, events.getOrDefault(day, Collections.emptyList())));
            }
            root.addView(R.id.month_weeks, row);
        }
    }

    private static RemoteViews cell(Context context, Context localized, LocalDate day, YearMonth month,
                                    LocalDate today, LocalDate selected, WidgetAppearance look,
                                    List<WidgetAgenda.Entry> entries) {
        String pkg = context.getPackageName();
        RemoteViews cell = new RemoteViews(pkg, R.layout.month_widget_cell);
        // Days outside the shown month are drawn in the muted colour.
        boolean inMonth = YearMonth.from(day).equals(month);
        cell.setTextViewText(R.id.month_date, Integer.toString(day.getDayOfMonth()));
        cell.setTextViewTextSize(R.id.month_date, TypedValue.COMPLEX_UNIT_SP, 13 * look.typeScale / 100f);
        int dateColour = !inMonth ? look.mutedColor()
                : WidgetInteractivePolicy.weekend(day) ? weekendText(look) : look.textColor();
        cell.setTextColor(R.id.month_date, dateColour);
        // Today gets its own drawable and a fixed dark text colour, overriding the colour chosen
        // above.
        if (day.equals(today)) {
            cell.setInt(R.id.month_date, "setBackgroundResource", R.drawable.month_widget_today);
            cell.setTextColor(R.id.month_date, 0xff321626);
            cell.setContentDescription(R.id.month_cell, localized.getString(R.string.month_widget_spoken_today));
        }
        // The selection outline wins over the weekend surface. A fill mark below then sets a
        // background colour, which replaces either one.
        if (day.equals(selected)) cell.setInt(R.id.month_cell, "setBackgroundResource", R.drawable.month_widget_outline);
        else if (inMonth && WidgetInteractivePolicy.weekend(day) && weekendSurface(look) != 0) {
            cell.setInt(R.id.month_cell, "setBackgroundResource", weekendSurface(look));
        }
        DayColourStore.Mark mark = DayColourStore.mark(context, day);
        if (mark != null && mark.fill()) {
            cell.setInt(R.id.month_cell, "setBackgroundColor",
                    DayColourStore.blend(mark, look.lightText ? 0xff2b1020 : 0xfff8efdf));
        }
        if (mark != null && mark.border()) {
            // The border opacity is scaled by 2.55 into the alpha byte, so 100 gives 255 (0xff);
            // the low 24 bits keep the mark's colour.
            int border = (Math.round(mark.borderOpacity * 2.55f) << 24) | (mark.colour & 0xffffff);
            for (int side : new int[] {R.id.month_border_top, R.id.month_border_bottom,
                    R.id.month_border_left, R.id.month_border_right}) {
                cell.setViewVisibility(side, View.VISIBLE);
                cell.setInt(side, "setBackgroundColor", border);
            }
        }
        // With titles, up to two pills are drawn and the rest counted: five entries give two pills
        // and a count of 3. Without titles, up to three dots are drawn in the first entry's
        // colour.
        if (look.showTitles) {
            for (int i = 0; i < entries.size() && i < MORE_AFTER; i++) {
                RemoteViews pill = new RemoteViews(pkg, R.layout.month_widget_event);
                pill.setTextViewText(R.id.month_event_title, entries.get(i).title);
                pill.setInt(R.id.month_event_title, "setBackgroundResource",
                        look.eventBackground(entries.get(i).color));
                cell.addView(R.id.month_events, pill);
            }
            int more = entries.size() - MORE_AFTER;
            if (more > 0) {
                cell.setViewVisibility(R.id.month_more, View.VISIBLE);
                cell.setTextViewText(R.id.month_more, localized.getResources()
                        .getQuantityString(R.plurals.month_widget_event_count, more, more));
                cell.setTextColor(R.id.month_more, look.mutedColor());
            }
        } else if (!entries.isEmpty()) {
            cell.setViewVisibility(R.id.month_markers, View.VISIBLE);
            cell.setTextViewText(R.id.month_markers, "•".repeat(Math.min(3, entries.size())));
            cell.setTextColor(R.id.month_markers, entries.get(0).color);
        }
        cell.setOnClickPendingIntent(R.id.month_cell, entry(context, "day", day));
        return cell;
    }

    private static int weekendText(WidgetAppearance look) {
        // The gold weekend uses a fixed colour; every other weekend choice uses the accent.
        return "gold".equals(look.weekend) ? 0xffc7a86c : look.accentColor();
    }

    private static int weekendSurface(WidgetAppearance look) {
        // Only "soft" and "wine" have surfaces; 0 means none, which cell checks before setting
        // one.
        switch (look.weekend) {
            case "soft": return look.lightText ? R.drawable.widget_weekend_soft_light : R.drawable.widget_weekend_soft_dark;
            case "wine": return look.lightText ? R.drawable.widget_weekend_wine_light : R.drawable.widget_weekend_wine_dark;
            default: return 0;
        }
    }

    private static void drawYear(Context context, RemoteViews root, int id, YearMonth month,
                                 LocalDate today, WidgetAppearance look, Locale locale, boolean dates) {
        String pkg = context.getPackageName();
        // A 4 × 3 grid where the month is row*3+column+1; row 2, column 1 gives 8, August.
        for (int row = 0; row < 4; row++) {
            RemoteViews line = new RemoteViews(pkg, R.layout.month_widget_year_row);
            for (int column = 0; column < 3; column++) {
                YearMonth shown = YearMonth.of(month.getYear(), row * 3 + column + 1);
                RemoteViews card = new RemoteViews(pkg, R.layout.month_widget_year_card);
                card.setTextViewText(R.id.widget_year_card,
                        shown.getMonth().getDisplayName(TextStyle.SHORT_STANDALONE, locale));
                card.setTextColor(R.id.widget_year_card,
                        shown.equals(YearMonth.from(today)) ? look.accentColor() : look.textColor());
                card.setViewVisibility(R.id.widget_year_cells, dates ? View.VISIBLE : View.GONE);
                if (dates) {
                    card.setTextViewText(R.id.widget_year_cells, miniature(shown));
                    card.setTextColor(R.id.widget_year_cells, look.mutedColor());
                }
                // The tap sends "month" with this card's month, and onReceive opens it in the
                // month view.
                card.setOnClickPendingIntent(R.id.widget_year_card, page(context, id, "month", shown));
                line.addView(R.id.month_cells, card);
            }
            root.addView(R.id.month_weeks, line);
        }
    }

    /** The month's days as rows of seven, Monday first. */
    private static String miniature(YearMonth month) {
        StringBuilder text = new StringBuilder();
        // Three spaces for each day before the 1st. With a Wednesday 1st, leading is 2; day 5
        // makes (2+5)%7 = 0, so the line breaks after Sunday the 5th. stripTrailing drops the
        // final space or newline.
        int leading = month.atDay(1).getDayOfWeek().getValue() - 1;
        for (int i = 0; i < leading; i++) text.append("   ");
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            text.append(String.format(Locale.ROOT, "%2d", day));
            text.append((leading + day) % 7 == 0 ? "\n" : " ");
        }
        return text.toString().stripTrailing();
    }

    private static void drawFooter(Context context, Context localized, RemoteViews root,
                                   WidgetAppearance look, LocalDate today, LocalDate selected,
                                   Locale locale) {
        // When the footer is off it stays hidden and nothing else below runs.
        root.setViewVisibility(R.id.month_footer, look.footer ? View.VISIBLE : View.GONE);
        if (!look.footer) return;
        root.setImageViewResource(R.id.month_footer_surface, look.footerResource());
        root.setInt(R.id.month_footer_surface, "setImageAlpha", look.footerAlpha());
        WidgetSmartFooter footer = WidgetSmartFooter.read(context, look, today, selected);
        root.setTextViewText(R.id.month_footer_heading, footer.date.getDayOfWeek()
                .getDisplayName(TextStyle.FULL_STANDALONE, locale) + " " + footer.date.getDayOfMonth()
                + " " + footer.date.getMonth().getDisplayName(TextStyle.SHORT_STANDALONE, locale));
        root.setTextColor(R.id.month_footer_heading, look.accentColor());
        root.removeAllViews(R.id.month_footer_events);
        String pkg = context.getPackageName();
        // At most three rows. Entries on other dates get a day prefix, such as "14 · 09:30 Title";
        // an empty time leaves only the date.
        for (int i = 0; i < footer.entries.size() && i < 3; i++) {
            WidgetSmartFooter.Dated dated = footer.entries.get(i);
            RemoteViews row = new RemoteViews(pkg, R.layout.month_widget_footer_event);
            row.setTextColor(R.id.footer_event_colour, dated.entry.color);
            String when = dated.entry.time.isEmpty() ? "" : dated.entry.time + " ";
            if (!dated.date.equals(footer.date)) when = dated.date.getDayOfMonth() + " · " + when;
            row.setTextViewText(R.id.footer_event_text, when + dated.entry.title);
            row.setTextColor(R.id.footer_event_text, look.textColor());
            root.addView(R.id.month_footer_events, row);
        }
        // Errors come first; any entries suppress the message; otherwise the empty text follows
        // the footer mode, with "selected" as the fallback.
        int message = !footer.available ? R.string.wc_widget_update_error
                : !footer.entries.isEmpty() ? 0
                : "next".equals(footer.mode) ? R.string.wc_widget_no_next
                : "week".equals(footer.mode) ? R.string.wc_widget_no_week
                : R.string.wc_widget_no_selected;
        int more = footer.entries.size() - 3;
        // The line shows a message or the count beyond three. With one to three entries it is
        // hidden, but its text is still set, and Math.max keeps that quantity at least 1.
        root.setViewVisibility(R.id.month_footer_more, message != 0 || more > 0 ? View.VISIBLE : View.GONE);
        root.setTextColor(R.id.month_footer_more, look.mutedColor());
        root.setTextViewText(R.id.month_footer_more, message != 0 ? localized.getString(message)
                : localized.getResources().getQuantityString(R.plurals.month_widget_event_count, Math.max(more, 1), more));
        // Tapping the footer opens the footer's own date, which can differ from the selected day.
        root.setOnClickPendingIntent(R.id.month_footer, entry(context, "day", footer.date));
    }

    /** The day popup's entry, with the action, data and extra that HomeWidgetBridge.accept checks. */
    private static PendingIntent entry(Context context, String kind, LocalDate day) {
        String pkg = context.getPackageName();
        // "add" and other kinds use different actions. The data holds kind and day, so
        // PendingIntents sharing request code 0 still differ per day.
        Intent intent = new Intent("add".equals(kind) ? pkg + ".WIDGET_ADD" : pkg + ".WIDGET_OPEN_DAY")
                .setComponent(new ComponentName(pkg, pkg + ".WidgetEntry"))
                .setData(Uri.parse("worldcalendars-widget://" + kind + "/" + day))
                .putExtra("world.widget.day", day.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent page(Context context, int id, String command, YearMonth month) {
        // The data holds widget id, command and month, so each button and card gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        Intent intent = new Intent(context, WorldMonthWidget.class)
                .setAction(context.getPackageName() + PAGE)
                .setData(Uri.parse("worldcalendars-widget://page/" + id + "/" + command
                        + (month == null ? "" : "/" + month)))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra("command", command);
        if (month != null) intent.putExtra("month", month.toString());
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Redraws every widget at the next midnight or event clock. */
    private static void schedule(Context context, LocalDateTime at) {
        // RTC does not wake the device; a due alarm is delivered when the device next wakes.
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) return;
        alarms.set(AlarmManager.RTC, at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
                page(context, -1, "refresh", null));
    }
}
