/*
 * Tests WorldMonthWidget's rendering and interactions under Robolectric by placing a widget and
 * reading the view that AppWidgetManager's shadow builds for it. widget() idles the main looper
 * first so posted updates are applied. cells, collect and collectById walk the view tree to read
 * day cells and year grids. Tests publish agenda JSON through WidgetAgenda, save WidgetAppearance
 * records and feed selection intents. They then check what the widget shows and which activity its
 * day cell starts.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorldMonthWidgetTest {
    private Application app;
    private AppWidgetManager manager;
    private int id;

    @Before public void place() {
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        id = shadowOf(manager).createWidget(WorldMonthWidget.class, R.layout.month_widget_preview);
    }

    private View widget() {
        // Every read goes through here, so updates posted by clicks or saves are applied before
        // the view is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(manager).getViewFor(id);
    }

    /** The texts each day cell shows, keyed "date: texts". */
    private static List<String> cells(View view, List<String> out) {
        // Descent stops at a day cell, so all of that cell's texts become one entry. Other groups
        // are searched child by child.
        if (view.getId() == R.id.month_cell) {
            StringBuilder texts = new StringBuilder();
            collect(view, texts);
            // trim drops the space collect adds after each text, so a cell reads like 3 Dentist.
            out.add(texts.toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) cells(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is not visible adds no text, and neither does anything under it.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) texts.append(((TextView) view).getText()).append(' ');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    private String caption() {
        return ((TextView) widget().findViewById(R.id.month_caption)).getText().toString();
    }

    @Test public void publishedAgendaShowsEachEventOnItsDay() {
        // The events fall on day 3 and day 10 of the current month. The untimed event must show
        // its title only, and Dentist must appear in exactly one cell.
        LocalDate first = YearMonth.now().atDay(3);
        assertTrue(WidgetAgenda.publish(app, "{\"schema\":1,\"events\":["
                + "{\"key\":\"a\",\"title\":\"Dentist\",\"time\":\"10:15\",\"color\":\"teal\",\"iso\":\"" + first + "\"},"
                + "{\"key\":\"b\",\"title\":\"Choir\",\"time\":\"\",\"iso\":\"" + first.plusDays(7) + "\"}]}", false));
        List<String> cells = cells(widget(), new ArrayList<>());
        assertTrue(cells.toString(), cells.contains("3 Dentist"));
        assertTrue(cells.toString(), cells.contains("10 Choir"));
        assertEquals(1, cells.stream().filter(cell -> cell.contains("Dentist")).count());
    }

    @Test public void buttonsPageTheMonthAndYear() {
        YearMonth now = YearMonth.now();
        // Next moves one month ahead, and the caption ends with that month's year.
        widget().findViewById(R.id.month_next).performClick();
        assertTrue(caption().endsWith(" " + now.plusMonths(1).getYear()));
        // The toggle switches to year view, where the caption is just the year. Previous then
        // steps a whole year back, and go-to-today returns to the current year while staying in
        // year view.
        widget().findViewById(R.id.month_view_toggle).performClick();
        assertEquals(Integer.toString(now.plusMonths(1).getYear()), caption());
        widget().findViewById(R.id.month_previous).performClick();
        assertEquals(Integer.toString(now.plusMonths(1).getYear() - 1), caption());
        widget().findViewById(R.id.month_goto_today).performClick();
        assertEquals(Integer.toString(now.getYear()), caption());
    }

    @Test public void yearViewStartsEachMonthUnderItsWeekday() {
        widget().findViewById(R.id.month_view_toggle).performClick();
        List<View> months = new ArrayList<>();
        collectById(widget(), R.id.widget_year_cells, months);
        assertEquals(12, months.size());
        for (int i = 0; i < 12; i++) {
            // Each month's first grid line pads three characters per weekday before day 1, Monday
            // first. A month that starts on a Wednesday (value 3) therefore begins with six spaces
            // and then " 1".
            String first = ((TextView) months.get(i)).getText().toString().split("\n")[0];
            int weekday = YearMonth.of(YearMonth.now().getYear(), i + 1).atDay(1).getDayOfWeek().getValue();
            assertTrue(first, first.startsWith(" ".repeat(3 * (weekday - 1)) + " 1"));
        }
    }

    @Test public void roundedEventsDrawRoundedBarsAndOthersSquare() {
        assertTrue(WidgetAgenda.publish(app, "{\"schema\":1,\"events\":[{\"key\":\"a\",\"title\":\"Dentist\","
                + "\"time\":\"\",\"color\":\"teal\",\"iso\":\"" + LocalDate.now() + "\"}]}", false));
        for (boolean rounded : new boolean[] {true, false}) {
            // Only the last constructor argument differs between the two passes. After refreshAll,
            // the event bar must be a GradientDrawable with a positive corner radius exactly when
            // rounded is true.
            new WidgetAppearance(65, true, "original", true, true, true, "original", 100, "today", "classic", 100, rounded)
                    .save(app, id);
            WorldMonthWidget.refreshAll(app);
            android.graphics.drawable.Drawable bar = widget().findViewById(R.id.month_event_title).getBackground();
            assertEquals(rounded, bar instanceof android.graphics.drawable.GradientDrawable
                    && ((android.graphics.drawable.GradientDrawable) bar).getCornerRadius() > 0);
        }
    }

    private static void collectById(View view, int id, List<View> out) {
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectById(((ViewGroup) view).getChildAt(i), id, out);
        }
    }

    @Test public void dayCellOpensTheDayPopupAsTheBridgeExpects() {
        View cell = widget().findViewById(R.id.month_cell);
        // The first day cell must start the WidgetEntry activity, and HomeWidgetBridge must accept
        // the intent it sends.
        cell.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".WidgetEntry", opened.getComponent().getClassName());
        assertTrue(new HomeWidgetBridge().accept(app, opened));
    }

    @Test public void selectionKeepsOnlyRealDaysInRange() {
        // The saved appearance uses the selected mode, so the footer heading follows the noted
        // day.
        new WidgetAppearance(65, true, "original", true, true, true, "original", 100, "selected",
                "classic", 100, false).save(app, id);
        String chosen = LocalDate.now().plusDays(2).toString();
        WorldMonthWidget.noteSelection(app, new Intent().putExtra("world.widget.day", chosen));
        // An impossible day and a day beyond the range are noted after the valid one. The footer
        // must still name the valid day, and the stored selection must not hold the out-of-range
        // year.
        WorldMonthWidget.noteSelection(app, new Intent().putExtra("world.widget.day", "2026-02-30"));
        WorldMonthWidget.noteSelection(app, new Intent().putExtra("world.widget.day", "2201-01-01"));
        TextView heading = widget().findViewById(R.id.month_footer_heading);
        assertTrue(heading.getText().toString(), heading.getText().toString()
                .contains(" " + LocalDate.parse(chosen).getDayOfMonth() + " "));
        assertFalse(app.getSharedPreferences("world_month_widget", 0).getString("selected", "").startsWith("2201"));
    }
}
