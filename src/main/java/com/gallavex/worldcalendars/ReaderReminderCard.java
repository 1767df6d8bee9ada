/*
 * Shows the oldest pending agenda reminder as a tappable card pinned to the top of the host
 * layout. Notices come from an AgendaNoticeInbox, whose callback moves to the UI thread and runs
 * drain. drain folds the notices into the ordered waiting map and then redraws. The owning
 * activity drives resume, pause and close, and notices are taken and a card drawn only while
 * visible. pause keeps queued reminders, while close discards them. Each redraw removes the old
 * card and builds a new one from the current theme.
 */
package com.gallavex.worldcalendars;

import android.app.Activity;
import android.app.KeyguardManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ReaderReminderCard {
    private final Activity activity;
    private final FrameLayout host;
    private final AgendaNoticeInbox inbox;
    /**
     * Keys have the form id/day/test. Insertion order decides which reminder is shown, and
     * re-putting an existing key keeps its original place. Entries leave only through a
     * non-preview notice or close, never through the card's own buttons.
     */
    private final LinkedHashMap<String,JSONObject> waiting = new LinkedHashMap<>();
    private ReaderTheme theme;
    private View card;
    private boolean visible;

    ReaderReminderCard(Activity activity,FrameLayout host,ReaderTheme theme) {
        this.activity = activity;
        this.host = host;
        this.theme = theme;
        // The inbox callback may fire off the UI thread, so drain is posted to it before it
        // touches views or the map.
        inbox = new AgendaNoticeInbox(() -> activity.runOnUiThread(this::drain));
    }

    void resume() {
        visible = true;
        inbox.resume();
        // Drains at once to pick up notices that arrived while paused.
        drain();
    }

    void pause() {
        visible = false;
        inbox.pause();
        hide();
    }

    void close() {
        visible = false;
        inbox.close();
        waiting.clear();
        hide();
    }

    void setTheme(ReaderTheme next) {
        theme = next;
        draw();
    }

    private void drain() {
        // While paused, notices stay in the inbox and are read on the next resume.
        if (!visible) return;
        // take yields an empty string when nothing is left, which ends the loop below.
        String json;
        // A "preview" notice queues the reminder; any other kind withdraws it.
        while (!(json = inbox.take()).isEmpty()) {
            try {
                // A malformed notice, or one missing id, day or kind, is dropped by the catch and
                // the loop goes on.
                JSONObject payload = new JSONObject(json);
                // The test flag is part of the key, so a test reminder and a real one for the same
                // event and day are tracked separately.
                String key = payload.getString("id") + "/" + payload.getString("day") + "/" + payload.optBoolean("test");
                if ("preview".equals(payload.getString("kind"))) waiting.put(key,payload);
                else waiting.remove(key);
            } catch (JSONException ignored) {
            }
        }
        // Redraws once after the whole batch rather than once per notice.
        draw();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounding to the nearest; for example, 14
        // at density 2.0 gives 28.
        return Math.round(activity.getResources().getDisplayMetrics().density * value);
    }

    private void hide() {
        if (card != null) {
            host.removeView(card);
            card = null;
        }
    }

    private void draw() {
        // Always removes the previous card first, so no stale card stays when the queue empties or
        // the view is no longer visible.
        hide();
        if (!visible || waiting.isEmpty()) return;
        // No card is drawn while the keyguard is locked, but the waiting entries remain for a
        // later draw.
        if (activity.getSystemService(KeyguardManager.class).isKeyguardLocked()) return;
        JSONObject first = waiting.values().iterator().next();
        String id = first.optString("id");
        String day = first.optString("day");
        String time = first.optString("time");
        boolean test = first.optBoolean("test");
        LinearLayout panel = new LinearLayout(activity);
        card = panel;
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(14),dp(10),dp(14),dp(6));
        panel.setElevation(dp(6));
        panel.setClickable(true);
        panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        GradientDrawable frame = new GradientDrawable();
        frame.setCornerRadius(dp(12));
        frame.setColor(theme.surfaceAlt);
        frame.setStroke(dp(1),theme.border);
        panel.setBackground(frame);
        // A result of 0 means no usable color, so the title gets no dot.
        int color = ReminderSeries.colorValue(first.optString("color"));
        TextView title = new TextView(activity);
        title.setText(first.optString("title"));
        title.setTextColor(theme.text);
        title.setTextSize(17);
        title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        if (color != 0) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(color);
            dot.setBounds(0,0,dp(11),dp(11));
            title.setCompoundDrawablesRelative(dot,null,null,null);
            title.setCompoundDrawablePadding(dp(7));
        }
        panel.addView(title);
        TextView when = new TextView(activity);
        String value = AgendaReminders.displayWhen(activity,day,time);
        // With several reminders waiting, the position string also gets the queue size; for
        // example, three queued reminders pass 3 along with the formatted time.
        when.setText(waiting.size() > 1 ? AppLanguage.string(activity,R.string.wc_reminder_position,value,
                waiting.size()) : value);
        when.setTextColor(theme.text);
        panel.addView(when);
        LinearLayout actions = new LinearLayout(activity);
        panel.addView(actions);
        // Opens the event and then asks for its notice to be dismissed, using the id, day and test
        // captured when this card was drawn.
        action(actions,AppLanguage.string(activity,R.string.wc_view_event)).setOnClickListener(v -> {
            activity.startActivity(AgendaReminders.eventIntent(activity,id,day,test));
            AgendaReminders.dismissNotice(activity,id,day,test);
        });
        action(actions,AppLanguage.string(activity,R.string.wc_dismiss)).setOnClickListener(
                v -> AgendaReminders.dismissNotice(activity,id,day,test));
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.TOP);
        placement.setMargins(dp(8),dp(6),dp(8),dp(6));
        host.addView(panel,placement);
    }

    /**
     * Each button gets zero width and weight 1, so the two actions split the row evenly. The 48dp
     * minimum height keeps them tall enough to tap.
     */
    private Button action(LinearLayout row,String label) {
        Button button = new Button(activity);
        button.setAllCaps(false);
        button.setText(label);
        button.setMinHeight(dp(48));
        button.setTextColor(theme.accent);
        row.addView(button,new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT,1));
        return button;
    }
}
