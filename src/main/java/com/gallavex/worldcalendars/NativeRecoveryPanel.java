/*
 * Builds a scrolling native fallback screen entirely in code. Brand, heading and message labels
 * are followed by buttons whose clicks run the Runnables given to the constructor. When canRestart
 * is false, the restart button is disabled and a retry-limit note appears. update parses a JSON
 * update state to enable the check button, set the status text, and show the install button only
 * when a newer version is available.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

final class NativeRecoveryPanel extends ScrollView {
    private final Button check;
    private final Button install;
    private final TextView status;
    private final LinearLayout content;

    NativeRecoveryPanel(Context context, boolean canRestart, Runnable restart, Runnable check,
                        Runnable install, Runnable backup, Runnable diagnostics, Runnable website,
                        Runnable close) {
        super(context);
        // Stretches the content to at least the viewport height, so its background fills a short
        // screen.
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(20), dp(20), dp(20));
        content.setBackgroundColor(0xFFF6EEDB);
        // content must be attached and assigned before label() and button() run, since both append
        // to it; call order sets on-screen order.
        addView(content);
        TextView brand = label("World Calendars", 26); // Product name
        brand.setTypeface(Typeface.SERIF, Typeface.BOLD);
        brand.setTextColor(0xFF50182D);
        TextView heading = label(text(R.string.wcr_title), 20);
        heading.setTextColor(0xFF50182D);
        // Accessibility headings need Android 9 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) heading.setAccessibilityHeading(true);
        label(text(R.string.wcr_message), 16);
        button(R.string.wcr_restart, restart).setEnabled(canRestart);
        if (!canRestart) label(text(R.string.wcr_retry_limit), 14);
        this.check = button(R.string.wcr_check, check);
        this.status = label(text(R.string.wcr_offline), 15);
        // A polite live region lets screen readers announce status text changed by update.
        this.status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        this.install = button(R.string.wcr_install, install);
        // The install button stays hidden until update reports an available version.
        this.install.setVisibility(GONE);
        button(R.string.wcr_backup, backup);
        button(R.string.wcr_diagnostics, diagnostics);
        button(R.string.wcr_website, website);
        label(text(R.string.wcr_keep_data), 14);
        button(R.string.wc_close, close);
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, for example dp(20) = 40 at density 2.0.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private String text(int id) { return AppLanguage.string(getContext(), id); }

    private TextView label(String value, int size) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(0xFF30251F);
        text.setPadding(0, dp(6), 0, dp(6));
        content.addView(text);
        return text;
    }

    private Button button(int label, Runnable action) {
        Button button = new Button(getContext());
        button.setAllCaps(false);
        button.setText(text(label));
        button.setOnClickListener(view -> action.run());
        content.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    void update(String state) {
        try {
            JSONObject json = new JSONObject(state);
            boolean active = json.optBoolean("checking");
            String result = json.optString("manualResult");
            // Install is offered only for manualResult "available", while not checking, and with a
            // non-empty newerName.
            boolean available = "available".equals(result) && !active && !json.optString("newerName").isEmpty();
            check.setEnabled(!active);
            install.setVisibility(available ? VISIBLE : GONE);
            String message;
            if (active) message = text(R.string.wcu_checking);
            else if (available) message = AppLanguage.string(getContext(), R.string.wcu_version,
                    json.optString("newerName"));
            else {
                // Any other or missing result, including "available" without a name, falls back to
                // the offline message.
                int id = "current".equals(result) ? R.string.wcr_current
                        : "failed".equals(result) ? R.string.wcu_failed
                        : "incompatible".equals(result) ? R.string.wcr_incompatible
                        : R.string.wcr_offline;
                message = text(id);
            }
            status.setText(message);
        } catch (Exception ignored) {
            check.setEnabled(true);
            install.setVisibility(GONE);
            status.setText(text(R.string.wcu_failed));
        }
    }
}
