/*
 * Edits one widget's WidgetAppearance in memory. build draws every control from the current look,
 * and each control's callback replaces look with a new WidgetAppearance that differs in one or
 * more fields. Nothing reaches the widget until Apply saves, redraws all month widgets and returns
 * RESULT_OK. Cancel and Back keep the RESULT_CANCELED set at start. Reset, presets and custom-slot
 * Apply replace look and call build again, so the controls show the new values. Custom-slot Save
 * is the exception: it writes the current look to the slot at once.
 */
package com.gallavex.worldcalendars;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The month widget's configure screen: palette, text, transparency, motif, footer, weekend,
 * presets and three custom slots. Apply saves with WidgetAppearance.save and redraws the widget;
 * Cancel leaves it as it was.
 */
public final class WidgetStudioActivity extends LocalizedActivity {
    /**
     * One label per custom slot; build loops over its length, and the slot indexes 0–2 go to
     * WidgetAppearance.custom and saveCustom.
     */
    private static final int[] SLOTS = {R.string.wc_widget_custom1, R.string.wc_widget_custom2,
            R.string.wc_widget_custom3};
    private int widget;
    /**
     * The appearance being edited; never changed in place, only replaced, and saved only by Apply.
     */
    private WidgetAppearance look;
    private LinearLayout controls;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch without a widget id gives INVALID_APPWIDGET_ID, which closes the screen just
        // below after the cancelled result is set.
        widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Leaving without Apply cancels the placement, as the launcher expects.
        setResult(RESULT_CANCELED, result());
        if (widget == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // Starts from the widget's saved appearance, so reopening the studio shows the current
        // settings.
        look = WidgetAppearance.forWidget(this, widget);
        setContentView(R.layout.widget_config);
        LocalFiles.insets(findViewById(R.id.widget_config_root));
        controls = findViewById(R.id.widget_config_basic);
        findViewById(R.id.widget_config_apply).setOnClickListener(v -> {
            look.save(this, widget);
            // Redraws every placed month widget, this one included, from what was just saved.
            WorldMonthWidget.refreshAll(this);
            setResult(RESULT_OK, result());
            finish();
        });
        findViewById(R.id.widget_config_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.widget_config_reset).setOnClickListener(v -> {
            // Reset only replaces the in-memory look; the widget keeps its saved appearance unless
            // Apply follows.
            look = new WidgetAppearance(WidgetAppearance.DEFAULT_TRANSPARENCY, true);
            build();
        });
        build();
    }

    private Intent result() {
        return new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
    }

    private String text(int id) {
        return AppLanguage.string(this, id);
    }

    /** The controls, drawn anew from the appearance being edited. */
    private void build() {
        // Cleared first because build runs again after Reset, presets and slot actions; without
        // this the controls would stack up.
        controls.removeAllViews();
        List<String> colours = new ArrayList<>();
        // "original" heads the palette keys. A stored colour that is not in the list falls back to
        // the first entry in choice, which is this one.
        colours.add("original");
        colours.addAll(Arrays.asList(WidgetStudioPolicy.KEYS));
        // Colour, light text, transparency, motif and intensity change through edit; the later
        // controls build the WidgetAppearance directly, copying every field except the one chosen.
        choice("colour", text(R.string.wc_studio_colour), colours, look.colour,
                value -> edit(value, look.transparency, look.lightText, look.motif, look.motifIntensity));
        check("lightText", text(R.string.wc_light_text), look.lightText,
                on -> edit(look.colour, look.transparency, on, look.motif, look.motifIntensity));
        number("transparency", text(R.string.wc_transparent), look.transparency, 100,
                value -> edit(look.colour, value, look.lightText, look.motif, look.motifIntensity));
        choice("motif", text(R.string.wc_widget_motif), Arrays.asList(WidgetInteractivePolicy.MOTIFS), look.motif,
                value -> edit(look.colour, look.transparency, look.lightText, value, look.motifIntensity));
        number("motifIntensity", text(R.string.wc_widget_motif_intensity), look.motifIntensity, 100,
                value -> edit(look.colour, look.transparency, look.lightText, look.motif, value));
        check("showTitles", text(R.string.wc_studio_titles), look.showTitles, on -> look = new WidgetAppearance(
                look.transparency, look.lightText, look.colour, look.footer, look.showEarlier, on, look.motif,
                look.motifIntensity, look.footerMode, look.weekend, look.typeScale, look.roundedEvents));
        check("showEarlier", text(R.string.wc_studio_earlier), look.showEarlier, on -> look = new WidgetAppearance(
                look.transparency, look.lightText, look.colour, look.footer, on, look.showTitles, look.motif,
                look.motifIntensity, look.footerMode, look.weekend, look.typeScale, look.roundedEvents));
        check("footer", text(R.string.wc_studio_footer), look.footer, on -> look = new WidgetAppearance(
                look.transparency, look.lightText, look.colour, on, look.showEarlier, look.showTitles, look.motif,
                look.motifIntensity, look.footerMode, look.weekend, look.typeScale, look.roundedEvents));
        choice("footerMode", text(R.string.wc_widget_footer_mode), Arrays.asList(WidgetInteractivePolicy.FOOTERS),
                look.footerMode, value -> look = new WidgetAppearance(look.transparency, look.lightText, look.colour,
                        look.footer, look.showEarlier, look.showTitles, look.motif, look.motifIntensity, value,
                        look.weekend, look.typeScale, look.roundedEvents));
        choice("weekend", text(R.string.wc_widget_weekend), Arrays.asList(WidgetInteractivePolicy.WEEKENDS),
                look.weekend, value -> look = new WidgetAppearance(look.transparency, look.lightText, look.colour,
                        look.footer, look.showEarlier, look.showTitles, look.motif, look.motifIntensity,
                        look.footerMode, value, look.typeScale, look.roundedEvents));
        // Type scale runs from 0 to 110 percent. WorldMonthWidget multiplies its font sizes by
        // typeScale/100, so 110 turns the 17sp caption into 18.7sp.
        number("typeScale", text(R.string.wc_widget_typography), look.typeScale, 110, value -> look = new WidgetAppearance(
                look.transparency, look.lightText, look.colour, look.footer, look.showEarlier, look.showTitles,
                look.motif, look.motifIntensity, look.footerMode, look.weekend, value, look.roundedEvents));
        check("roundedEvents", text(R.string.wc_widget_round_events), look.roundedEvents, on -> look = new WidgetAppearance(
                look.transparency, look.lightText, look.colour, look.footer, look.showEarlier, look.showTitles,
                look.motif, look.motifIntensity, look.footerMode, look.weekend, look.typeScale, on));
        List<String> presets = new ArrayList<>();
        // The first entry is a prompt, not a preset; the listener ignores it.
        presets.add(text(R.string.wc_widget_preset_choose));
        presets.addAll(Arrays.asList(WidgetInteractivePolicy.PRESETS));
        // The spinner always opens on the prompt, and build after a choice puts it back there.
        choice("preset", text(R.string.wc_widget_preset), presets, presets.get(0), value -> {
            if (presets.indexOf(value) <= 0) return;
            // A preset name is used as the colour key, with default transparency, light text, the
            // "original" motif and full intensity; footer, weekend, type scale and other fields
            // stay as they are.
            edit(value, WidgetAppearance.DEFAULT_TRANSPARENCY, true, "original", 100);
            build();
        });
        for (int slot = 0; slot < SLOTS.length; slot++) {
            // Effectively final copy of the loop index for the lambdas below.
            int chosen = slot;
            // An empty string means the slot holds nothing; it adds the "none" note to the label
            // and disables Apply.
            String stored = WidgetAppearance.custom(this, widget, slot);
            LinearLayout row = new LinearLayout(this);
            TextView name = new TextView(this);
            name.setText(text(SLOTS[slot]) + (stored.isEmpty() ? " · " + text(R.string.wc_widget_custom_none) : ""));
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            button(row, "save" + slot, text(R.string.wc_widget_custom_save), () -> {
                // Unlike every other edit, this writes at once; build then re-reads the slot, so
                // its label and Apply button update.
                WidgetAppearance.saveCustom(this, widget, chosen, look.preset());
                build();
            });
            // Uses the slot text read when this row was built; Save rebuilds the rows, so the
            // value is current.
            Button apply = button(row, "apply" + slot, text(R.string.wc_widget_custom_apply), () -> {
                apply(stored);
                build();
            });
            apply.setEnabled(!stored.isEmpty());
            controls.addView(row);
        }
    }

    /** A preset string as WidgetAppearance.preset writes it; the footer choices stay. */
    private void apply(String preset) {
        // Fields in order: colour, transparency, light text, motif, motif intensity, weekend, type
        // scale, rounded events; footer, earlier and titles settings stay from the current look.
        String[] part = preset.split("\\|");
        // Any other count leaves look unchanged, for example "wine|40|true", which has three
        // parts. split also drops trailing empty fields, so a string ending in empty fields is
        // rejected too.
        if (part.length != 8) return;
        try {
            // parseBoolean returns false for anything but "true", ignoring case, so only the three
            // number fields can throw.
            look = new WidgetAppearance(Integer.parseInt(part[1]), Boolean.parseBoolean(part[2]), part[0],
                    look.footer, look.showEarlier, look.showTitles, part[3], Integer.parseInt(part[4]),
                    look.footerMode, part[5], Integer.parseInt(part[6]), Boolean.parseBoolean(part[7]));
        } catch (NumberFormatException damaged) {
            // A damaged slot changes nothing.
        }
    }

    /**
     * Rebuilds look with the five given fields and copies the other seven from the current one.
     */
    private void edit(String colour, int transparency, boolean light, String motif, int intensity) {
        look = new WidgetAppearance(transparency, light, colour, look.footer, look.showEarlier, look.showTitles,
                motif, intensity, look.footerMode, look.weekend, look.typeScale, look.roundedEvents);
    }

    /**
     * Callback type shared by spinners, check boxes and seek bars.
     */
    private interface Choice<T> {
        void chosen(T value);
    }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setPadding(0, 12, 0, 0);
        controls.addView(label);
        return label;
    }

    /**
     * A current value not in the list gives indexOf -1, which becomes 0, so the spinner shows the
     * first value.
     */
    private void choice(String tag, String title, List<String> values, String current, Choice<String> chosen) {
        label(title);
        Spinner spinner = new Spinner(this);
        spinner.setTag(tag);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values));
        spinner.setSelection(Math.max(0, values.indexOf(current)), false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chosen.chosen(values.get(position));
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        controls.addView(spinner);
    }

    private void check(String tag, String title, boolean current, Choice<Boolean> chosen) {
        CheckBox box = new CheckBox(this);
        box.setTag(tag);
        box.setText(title);
        // Set before the listener is attached, so drawing the box does not fire a change.
        box.setChecked(current);
        box.setOnCheckedChangeListener((view, on) -> chosen.chosen(on));
        controls.addView(box);
    }

    /**
     * The label reads "title: value" and follows the bar. The bar runs from 0 to maximum; its
     * starting value is set before the listener is attached, so drawing it does not call chosen.
     */
    private void number(String tag, String title, int current, int maximum, Choice<Integer> chosen) {
        TextView label = label(title + ": " + current);
        SeekBar bar = new SeekBar(this);
        bar.setTag(tag);
        bar.setMax(maximum);
        bar.setProgress(current);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                chosen.chosen(value);
                label.setText(title + ": " + value);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        controls.addView(bar);
    }

    /**
     * Tags such as "save0" and "apply2" name each slot's buttons.
     */
    private Button button(LinearLayout row, String tag, String title, Runnable action) {
        Button button = new Button(this);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setText(title);
        button.setOnClickListener(v -> action.run());
        row.addView(button);
        return button;
    }
}
