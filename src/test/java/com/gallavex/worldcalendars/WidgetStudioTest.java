/*
 * Tests WidgetStudioActivity, the configuration screen opened from a placed month widget. place()
 * creates a widget, clicks its configure view and builds the studio from the intent that click
 * started, so each test edits that widget's appearance. Controls are found by view tag after the
 * main looper idles. Apply saves the choices into WidgetAppearance and returns RESULT_OK. Cancel
 * returns RESULT_CANCELED and leaves the stored appearance as it was.
 */
package com.gallavex.worldcalendars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetStudioTest {
    private Application app;
    private int id;
    private WidgetStudioActivity studio;

    @Before public void place() {
        app = RuntimeEnvironment.getApplication();
        id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WorldMonthWidget.class, R.layout.month_widget_preview);
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.month_configure).performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();
        studio = Robolectric.buildActivity(WidgetStudioActivity.class, configure).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T> T control(String tag) {
        // Idles first so that views added by posted work exist. The unchecked cast relies on the
        // caller naming the right type.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) studio.getWindow().getDecorView().findViewWithTag(tag);
    }

    private void choose(String tag, String value) {
        Spinner spinner = control(tag);
        // Selects the entry whose item equals the value. If none match, the selection is left
        // unchanged. The idle afterwards lets the selection listeners run.
        for (int i = 0; i < spinner.getCount(); i++) if (value.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void appliedChoicesRestyleTheWidget() {
        choose("colour", "teal");
        ((CheckBox) control("lightText")).setChecked(false);
        ((SeekBar) control("transparency")).setProgress(20);
        // The widget must be saved as teal with light text off and transparency 20, which picks
        // the dark teal surface drawable.
        studio.findViewById(R.id.widget_config_apply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(studio).getResultCode());
        WidgetAppearance saved = WidgetAppearance.forWidget(app, id);
        assertEquals("teal", saved.colour);
        assertFalse(saved.lightText);
        assertEquals(20, saved.transparency);
        assertEquals(R.drawable.widget_theme_teal_dark, saved.surfaceResource());
    }

    @Test public void customSlotRestoresAPreset() {
        choose("preset", "gold");
        ((android.view.View) control("save0")).performClick();
        choose("colour", "slate");
        ((SeekBar) control("transparency")).setProgress(5);
        ((android.view.View) control("apply0")).performClick();
        studio.findViewById(R.id.widget_config_apply).performClick();
        WidgetAppearance saved = WidgetAppearance.forWidget(app, id);
        assertEquals("gold", saved.colour);
        assertEquals(WidgetAppearance.DEFAULT_TRANSPARENCY, saved.transparency);
    }

    @Test public void cancelLeavesTheWidgetAsItWas() {
        // The placed widget starts with colour original, and cancelling after picking red must
        // keep it.
        choose("colour", "red");
        studio.findViewById(R.id.widget_config_cancel).performClick();
        assertTrue(studio.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(studio).getResultCode());
        assertEquals("original", WidgetAppearance.forWidget(app, id).colour);
    }
}
