/*
 * Builds the card shown while an alarm rings: a header strip, a scrolling body with a status line
 * and an event list, and a stop button that runs the supplied Runnable. The card starts in a
 * private view showing only a generic title; showEvents swaps in each event's color dot, title and
 * localized date and time, and showPrivate returns to the generic view. The fields shown and
 * privateView record what is displayed so repeated calls with the same content skip rebuilding.
 * Static helpers size and place the card for a given screen.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class RingingEventCard extends LinearLayout {
  private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
  private static final int FILL = ViewGroup.LayoutParams.MATCH_PARENT;
  private static final int PAPER = 0xfff8eedc;
  private static final int MUTED = 0xffd5c9cc;
  private static final int INK = 0xfff6f1ef;
  private static final int GOLD = 0xffb49a70;
  private static final int WINE = 0xff4b1c2f;
  private static final int SURFACE = 0xff30252d;
  private final TextView status;
  private final LinearLayout eventList;
  /**
   * Copy of the last list passed to showEvents, compared by element equality to skip identical
   * rebuilds; empty while private.
   */
  private List<AgendaAlarmService.Alert> shown = Collections.emptyList();
  /**
   * Starts false so the constructor's showPrivate call actually builds the placeholder instead of
   * returning early.
   */
  private boolean privateView;

  RingingEventCard(Context context, Runnable stop) {
    super(context);
    setOrientation(VERTICAL);
    // A gold hairline outlines the dark card.
    setBackground(panel(SURFACE, 17, GOLD));
    // Clips children to the rounded background outline so the header strip's square corners do not
    // paint past it.
    setClipToOutline(true);
    setElevation(dp(context, 6));
    int border = dp(context, 1);
    // The 1dp inset keeps children off the gold stroke so the hairline stays visible.
    setPadding(border, border, border, border);
    TextView brand = label("World Calendars", 20, PAPER, true);
    brand.setBackgroundColor(WINE);
    brand.setPadding(dp(context, 20), dp(context, 10), dp(context, 20), dp(context, 10));
    addView(brand, new LayoutParams(FILL, WRAP));

    ScrollView scroll = new ScrollView(context);
    // Weight 1 lets the scroll area take or give up the leftover height, keeping the stop button
    // on screen when many events are listed.
    addView(scroll, new LayoutParams(FILL, WRAP, 1));
    LinearLayout body = new LinearLayout(context);
    body.setPadding(dp(context, 20), dp(context, 18), dp(context, 20), dp(context, 8));
    body.setOrientation(VERTICAL);
    scroll.addView(body, new FrameLayout.LayoutParams(FILL, WRAP));

    LinearLayout eventHeader = new LinearLayout(context);
    eventHeader.setGravity(Gravity.CENTER_VERTICAL);
    body.addView(eventHeader, new LayoutParams(FILL, WRAP));
    ImageView icon = new ImageView(context);
    icon.setImageResource(R.drawable.ic_alarm_clock);
    // Decorative; the status text beside it carries the meaning.
    icon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
        dp(context, 18), dp(context, 18));
    iconParams.setMarginEnd(dp(context, 7));
    eventHeader.addView(icon, iconParams);
    status = label(AppLanguage.string(getContext(), R.string.wc_alert_ringing), 16, MUTED, false);
    eventHeader.addView(status, new LinearLayout.LayoutParams(0, WRAP, 1));
    eventList = new LinearLayout(context);
    eventList.setOrientation(VERTICAL);
    body.addView(eventList, new LayoutParams(FILL, WRAP));

    Button button = new Button(context);
    button.setAllCaps(false);
    button.setText(AppLanguage.string(getContext(), R.string.wc_stop_alarm));
    button.setTextSize(21);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    button.setTextColor(PAPER);
    button.setMinHeight(dp(context, 56));
    button.setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7));
    // A translucent white ripple drawn over a rounded panel with the same gold stroke as the card.
    button.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x33ffffff), panel(0xff5b283b, 11, GOLD), null));
    button.setOnClickListener(v -> stop.run());
    LayoutParams buttonParams = new LayoutParams(FILL, WRAP);
    buttonParams.setMargins(dp(context, 20), dp(context, 7),
        dp(context, 20), dp(context, 19));
    addView(button, buttonParams);
    showPrivate();
  }

  void showEvents(List<AgendaAlarmService.Alert> events) {
    // A private view always rebuilds, even if the list matches, since the event rows were removed.
    if (!privateView && shown.equals(events))
      return;
    privateView = false;
    // Copies the list so later changes to the caller's list cannot affect the next comparison.
    shown = new ArrayList<>(events);
    eventList.removeAllViews();
    // One event keeps the generic ringing text; two or more show the count.
    status.setText(events.size() == 1 ? AppLanguage.string(getContext(), R.string.wc_alert_ringing) :
        AppLanguage.string(getContext(), R.string.wc_count_ringing, events.size()));
    for (AgendaAlarmService.Alert event : events)
      addEvent(event);
  }

  void showPrivate() {
    if (privateView)
      return;
    privateView = true;
    // Clearing shown means no event data is remembered while the private view is up.
    shown = Collections.emptyList();
    status.setText(AppLanguage.string(getContext(), R.string.wc_alert_ringing));
    eventList.removeAllViews();
    eventList.addView(label(AppLanguage.string(getContext(), R.string.wc_agenda_alarm),
        29, INK, true), titleParams());
  }

  private void addEvent(AgendaAlarmService.Alert event) {
    Context context = getContext();
    LinearLayout titleLine = new LinearLayout(context);
    titleLine.setGravity(Gravity.CENTER_VERTICAL);
    eventList.addView(titleLine, titleParams());
    int color = ReminderSeries.colorValue(event.color);
    // A value of 0 means no dot is drawn.
    if (color != 0) {
      View dot = new View(context);
      int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
      // Each channel moves 42% of the way toward white with integer division, e.g. 100 becomes 100
      // + 155*42/100 = 165; alpha is forced opaque.
      r += (255 - r) * 42 / 100; g += (255 - g) * 42 / 100; b += (255 - b) * 42 / 100;
      int lifted = 0xff000000 | (r << 16) | (g << 8) | b;
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      shape.setColor(lifted);
      dot.setBackground(shape);
      // The dot conveys the color only visually, so its description names it for screen readers.
      dot.setContentDescription(AppLanguage.string(getContext(),
          R.string.wc_color_description, AppLanguage.eventColour(getContext(), event.color)));
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(
          dp(context, 12), dp(context, 12));
      dotParams.setMarginEnd(dp(context, 9));
      titleLine.addView(dot, dotParams);
    }

    TextView title = label(event.title, 29, INK, true);
    titleLine.addView(title, new LinearLayout.LayoutParams(0, WRAP, 1));
    TextView details = label(
        displayWhen(context, event.day, event.time), 20, MUTED, false);
    details.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LayoutParams detailParams = new LayoutParams(FILL, WRAP);
    detailParams.topMargin = dp(context, 4);
    eventList.addView(details, detailParams);
  }

  private static String displayWhen(Context context, String day, String time) {
    Locale locale = AppLanguage.locale(context);
    LocalDate date = LocalDate.parse(day);
    // The year is left out when the event falls in the current year by the device's default clock;
    // the best pattern reorders fields for the locale.
    String datePattern = DateFormat.getBestDateTimePattern(locale,
        date.getYear() == LocalDate.now().getYear() ? "MMMMd" : "yMMMMd");
    String dateText = date.format(DateTimeFormatter.ofPattern(datePattern, locale)
        .withDecimalStyle(DecimalStyle.of(locale)));
    // An empty time means an all-day event, shown with the date alone.
    if (time.isEmpty())
      return dateText;
    String timePattern = DateFormat.getBestDateTimePattern(locale,
        AppLanguage.device24Hour(context) ? "Hm" : "hm");
    String timeText = LocalTime.parse(time).format(
        DateTimeFormatter.ofPattern(timePattern, locale)
            .withDecimalStyle(DecimalStyle.of(locale)));
    return timeText + " · " + dateText;
  }

  private LinearLayout.LayoutParams titleParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FILL, WRAP);
    params.topMargin = dp(getContext(), 9);
    return params;
  }

  private TextView label(String text, int sp, int color, boolean serif) {
    TextView label = new TextView(getContext());
    label.setText(text);
    label.setTextSize(sp);
    label.setTextColor(color);
    if (serif)
      label.setTypeface(Typeface.SERIF);

    return label;
  }

  private GradientDrawable panel(int fill, int radiusDp, int stroke) {
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(fill);
    panel.setCornerRadius(dp(getContext(), radiusDp));
    panel.setStroke(dp(getContext(), 1), stroke);
    return panel;
  }

  static int widthPx(Context context, int screenW) {
    // Caps width at 520dp and otherwise leaves 24dp of screen unused; e.g. at density 2 with
    // screenW 1000 it returns min(1040, 952) = 952. The floor of 1 keeps a tiny screen from
    // producing zero or a negative width.
    return Math.max(1, Math.min(dp(context, 520), screenW - dp(context, 24)));
  }

  /** Uses a smaller top margin on short screens. */
  static int topMarginPx(Context context, int screenH) {
    // Heights below 460dp get an 8dp margin, others 32dp; e.g. at density 3 a 1200px screen is
    // under 1380px, giving 24px.
    return dp(context, screenH < dp(context, 460) ? 8 : 32);
  }

  private static int dp(Context context, int value) {
    // Rounds density times dp to whole pixels, e.g. 1.5 × 17 = 25.5 becomes 26.
    return Math.round(context.getResources().getDisplayMetrics().density * value);
  }
}
