/*
 * Builds an alarm card with a banner, a scrolling middle and a stop button that always stays
 * visible below it. The middle holds a status line, a live clock and an event area. The card
 * starts on a private face that shows only a generic alarm label. showEvents swaps in one titled
 * row per alert, and showPrivate swaps back. Both methods remember what is on screen, so repeated
 * calls with the same data do not rebuild views. The static widthPx and heightPx size the card
 * from the screen's pixel dimensions.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class StandbyAlarmCard extends LinearLayout {
    private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int BACKDROP = 0xff171017;
    private static final int PANEL = 0xff30232c;
    private static final int WINE = 0xff491c30;
    private static final int GOLD = 0xffb3986e;
    private static final int IVORY = 0xfffff1dc;
    private static final int SOFT = 0xffdfd1ca;

    private final TextView status;
    private final LinearLayout events;
    /**
     * True while the generic face is shown; showPrivate returns early when it is set, and
     * showEvents always rebuilds when it is set.
     */
    private boolean privateFace;
    /**
     * Copy of the list last rendered by showEvents, or an empty list while the private face is up;
     * it is compared element by element with List.equals to skip redundant rebuilds.
     */
    private List<AgendaAlarmService.Alert> shown = Collections.emptyList();

    StandbyAlarmCard(Context context, Runnable stop) {
        super(context);
        setOrientation(VERTICAL);
        setBackground(panel(PANEL, 24));
        // Clips the children, including the banner's solid background, to the rounded outline of
        // the panel drawable so the corners stay rounded.
        setClipToOutline(true);
        // A 1dp inset matches the 1dp stroke drawn by panel, so children do not paint over the
        // border.
        int edge = dp(context, 1);
        setPadding(edge, edge, edge, edge);
        TextView banner = label("World Calendars", 20, IVORY, Typeface.SERIF);
        banner.setBackgroundColor(WINE);
        banner.setPadding(0, dp(context, 8), 0, dp(context, 8));
        addView(banner, new LayoutParams(FILL, WRAP));
        ScrollView scroll = new ScrollView(context);
        // Stretches the content to at least the viewport height so its centre gravity can centre
        // short content vertically.
        scroll.setFillViewport(true);
        // Zero height with weight 1 gives the scroll view only the space left between the banner
        // and the stop button, so a long event list scrolls instead of pushing the button off the
        // card.
        addView(scroll, new LayoutParams(FILL, 0, 1));
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(dp(context, 12), dp(context, 12), dp(context, 12),
                dp(context, 8));
        scroll.addView(content, new FrameLayout.LayoutParams(FILL, WRAP));
        status = label(AppLanguage.string(getContext(), R.string.wc_alert_ringing), 17,
                0xffe6c58e, Typeface.DEFAULT);
        content.addView(status, new LayoutParams(FILL, WRAP));
        Locale locale = AppLanguage.locale(context);
        TextClock clock = new TextClock(context);
        // Both patterns are localised through getBestDateTimePattern; TextClock chooses the 12- or
        // 24-hour one from the system time setting.
        clock.setFormat12Hour(DateFormat.getBestDateTimePattern(locale, "hm"));
        clock.setFormat24Hour(DateFormat.getBestDateTimePattern(locale, "Hm"));
        clock.setTextSize(58);
        clock.setTextColor(IVORY);
        clock.setGravity(Gravity.CENTER);
        clock.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        content.addView(clock, new LayoutParams(FILL, WRAP));
        events = new LinearLayout(context);
        events.setOrientation(VERTICAL);
        content.addView(events, new LayoutParams(FILL, WRAP));
        // privateFace is still false here, so this call does not return early; it fills the event
        // area before the card is first shown.
        showPrivate();
        Button stopButton = new Button(context);
        stopButton.setAllCaps(false);
        stopButton.setText(AppLanguage.string(getContext(), R.string.wc_stop_alarm));
        stopButton.setTextSize(23);
        stopButton.setTextColor(IVORY);
        stopButton.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        stopButton.setMinHeight(dp(context, 64));
        stopButton.setPadding(dp(context, 10), dp(context, 7), dp(context, 10), dp(context, 7));
        stopButton.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33ffffff),
                panel(0xff60283f, 14), null));
        // The card only forwards the click; stopping the alarm is up to the caller's Runnable.
        stopButton.setOnClickListener(view -> stop.run());
        LayoutParams buttonParams = new LayoutParams(FILL, WRAP);
        buttonParams.setMargins(dp(context, 16), dp(context, 6), dp(context, 16),
                dp(context, 14));
        addView(stopButton, buttonParams);
    }

    void showPrivate() {
        if (privateFace) return;
        privateFace = true;
        shown = Collections.emptyList();
        status.setText(AppLanguage.string(getContext(), R.string.wc_alert_ringing));
        events.removeAllViews();
        events.addView(label(AppLanguage.string(getContext(), R.string.wc_agenda_alarm), 30, IVORY,
                Typeface.SERIF), new LayoutParams(FILL, WRAP));
    }

    void showEvents(List<AgendaAlarmService.Alert> next) {
        // A rebuild happens whenever the private face is up, even for a list equal to the stored
        // one. For example, after showPrivate, shown is empty, yet showEvents with an empty list
        // still rebuilds.
        if (privateFace || !shown.equals(next)) {
            privateFace = false;
            // Copied so that later changes to the caller's list cannot make the next equality
            // check miss a real change.
            shown = new ArrayList<>(next);
            // The singular string is used only for exactly one alert; every other size, including
            // zero, gets the counted string.
            status.setText(next.size() == 1 ? AppLanguage.string(getContext(), R.string.wc_alert_ringing)
                    : AppLanguage.string(getContext(), R.string.wc_count_ringing, next.size()));
            events.removeAllViews();
            Context context = getContext();
            for (AgendaAlarmService.Alert alert : next) {
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                LayoutParams rowParams = new LayoutParams(FILL, WRAP);
                rowParams.topMargin = dp(context, 5);
                events.addView(row, rowParams);
                // A colour value of 0 means no marker disk is drawn and the title sits alone in
                // its row.
                int color = ReminderSeries.colorValue(alert.color);
                if (color != 0) {
                    View disk = new View(context);
                    GradientDrawable diskBackground = new GradientDrawable();
                    diskBackground.setShape(GradientDrawable.OVAL);
                    diskBackground.setColor(color);
                    diskBackground.setStroke(dp(context, 1), SOFT);
                    disk.setBackground(diskBackground);
                    // The disk shows colour only, so screen readers get a localised colour name
                    // instead.
                    disk.setContentDescription(AppLanguage.string(getContext(),
                            R.string.wc_color_description,
                            AppLanguage.eventColour(getContext(), alert.color)));
                    LayoutParams diskParams = new LayoutParams(dp(context, 12), dp(context, 12));
                    diskParams.setMarginEnd(dp(context, 8));
                    row.addView(disk, diskParams);
                }
                row.addView(label(alert.title, 30, IVORY, Typeface.SERIF),
                        new LayoutParams(WRAP, WRAP));
                // The time line is added to the event area rather than to the row, so it appears
                // centred under the title.
                String when = AgendaReminders.displayWhen(context, alert.day, alert.time);
                events.addView(label(when, 18, SOFT, Typeface.DEFAULT),
                        new LayoutParams(FILL, WRAP));
            }
        }
    }

    /**
     * Shared factory for centred text; size is in the TextView default unit (sp).
     */
    private TextView label(String text, int size, int color, Typeface typeface) {
        TextView value = new TextView(getContext());
        value.setText(text);
        value.setTextSize(size);
        value.setTextColor(color);
        value.setGravity(Gravity.CENTER);
        value.setTypeface(typeface);
        return value;
    }

    /**
     * Rounded fill with a 1dp gold stroke; radius is given in dp and converted here.
     */
    private GradientDrawable panel(int fill, int radius) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(fill);
        panel.setStroke(dp(getContext(), 1), GOLD);
        panel.setCornerRadius(dp(getContext(), radius));
        return panel;
    }

    /**
     * Caps the width at 560dp and leaves 12dp on each side. For example, at density 2 on a 1000px
     * screen: min(1120, 952) = 952. max(1, …) keeps the result positive on a tiny screen.
     */
    static int widthPx(Context context, int screenWidth) {
        return Math.max(1, Math.min(dp(context, 560), screenWidth - dp(context, 24)));
    }

    /**
     * Aims for 62% of the screen, clamped to 350–510dp, then caps the result at the screen height
     * minus 16dp. At density 2 with 1400px: 868 stays 868. With 800px: 496 is raised to 700, which
     * is under the cap of 768.
     */
    static int heightPx(Context context, int screenHeight) {
        int portraitIdeal = Math.round(screenHeight * 0.62f);
        int compactUsable = screenHeight - dp(context, 16);
        int height = Math.max(dp(context, 350), Math.min(dp(context, 510), portraitIdeal));
        return Math.max(1, Math.min(height, compactUsable));
    }

    /**
     * Converts dp to pixels with the display density, rounded to the nearest pixel.
     */
    private static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }
}
