/*
 * A MainActivity subclass shown as a centred popup window. calendarFrame builds a rounded card
 * that caps its own height, puts a cream loading panel inside it, and returns it as the calendar
 * frame. revealPopup waits until the WebView has a frame ready, then shows it and drops the panel.
 * The loading field is the shared state: it stays non-null until reveal, and both the delayed
 * retry and the reveal callback check it. Window width is recomputed from WidgetWindowSize on
 * attach and on every configuration change, and each launching or new intent is passed to
 * WorldMonthWidget.noteSelection.
 */
package com.gallavex.worldcalendars;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compact popup window opened from the widget.  It reuses the WebView
 * renderer of MainActivity and shows a native loading card until the
 * renderer has drawn.
 */
public final class WidgetDayActivity extends MainActivity {
    private static final int CREAM = 0xfff8efdf;
    private static final int WINE = 0xff50182d;
    private FrameLayout card;
    private View loading;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start, so a recreation, including one from the retry button, does
        // not note the same selection twice.
        if (savedInstanceState == null) WorldMonthWidget.noteSelection(this, getIntent());
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance receives later widget taps here instead of in onCreate.
        WorldMonthWidget.noteSelection(this, intent);
    }

    @Override protected FrameLayout calendarFrame() {
        // Tapping outside the popup does not dismiss it; only the buttons or the renderer close
        // it.
        setFinishOnTouchOutside(false);
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Forces an exact height: the smaller of WidgetWindowSize.height in pixels and the
        // parent's offer, unless the offer is unspecified. For example, at density 2 a cap of 500
        // dp is 1000 px, and an AT_MOST offer of 800 gives exactly 800.
        card = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                Configuration configuration = getResources().getConfiguration();
                int max = dp(WidgetWindowSize.height(configuration.screenHeightDp));
                int requested = MeasureSpec.getSize(heightSpec);
                if (MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED)
                    max = Math.min(max, requested);
                super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY));
            }
        };
        // The transparent fill only supplies the 18 dp outline; setClipToOutline then clips the
        // loading panel and renderer to the rounded corners.
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        background.setCornerRadius(dp(18));
        card.setBackground(background);
        card.setClipToOutline(true);
        // Must run after card exists, because the panel is added to it.
        installLoadingView();
        return card;
    }

    private void installLoadingView() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        TextView text = new TextView(this);
        text.setText(AppLanguage.string(this, R.string.wc_open_agenda));
        text.setGravity(Gravity.CENTER);
        text.setTextColor(WINE);
        text.setTypeface(Typeface.SERIF);
        text.setTextSize(21f);
        panel.addView(text);
        Button close = new Button(this);
        close.setText(AppLanguage.string(this, R.string.wc_close));
        close.setAllCaps(false);
        close.setOnClickListener(v -> finishAndRemoveTask());
        panel.addView(close);
        panel.setBackgroundColor(CREAM);
        loading = panel;
        card.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Offer a retry if the renderer has not shown up after a while.
        panel.postDelayed(() -> {
            // loading != panel means revealPopup already removed the panel, so no retry is
            // offered.
            if (loading != panel || isFinishing() || isDestroyed()) return;
            text.setText(AppLanguage.string(this, R.string.wc_agenda_slow));
            Button retry = new Button(this);
            retry.setText(AppLanguage.string(this, R.string.wc_retry));
            retry.setAllCaps(false);
            retry.setOnClickListener(v -> recreate());
            // Index 1 places Retry between the message and Close.
            panel.addView(retry, 1);
        }, 8_000L);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        sizeWindow();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sizeWindow();
        // Re-measures the card so its height cap follows the new screenHeightDp.
        if (card != null) card.requestLayout();
    }

    private void sizeWindow() {
        Configuration configuration = getResources().getConfiguration();
        int width = dp(WidgetWindowSize.widthForWindow(
                configuration.screenWidthDp, configuration.screenHeightDp));
        // Only the width is fixed; the height wraps the card, which limits itself in onMeasure.
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Converts dp to pixels and rounds; for example, 18 dp at density 2.75 gives 49.5, which
        // rounds to 50.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override protected void revealPopup(WebView renderer) {
        // A null loading means the popup was already revealed, so later calls do nothing.
        if (loading == null) return;
        renderer.setBackgroundColor(Color.TRANSPARENT);
        // The callback fires once content committed before this call is ready to draw, so the
        // renderer never appears blank.
        renderer.postVisualStateCallback(1L, new WebView.VisualStateCallback() {
            @Override public void onComplete(long requestId) {
                // Skips the reveal when the activity is closing or a newer renderer has replaced
                // this one.
                if (isFinishing() || isDestroyed() || loading == null || !isCurrentRenderer(renderer)) return;
                renderer.setVisibility(View.VISIBLE);
                card.removeView(loading);
                loading = null;
            }
        });
    }

    @Override protected boolean isQuickWindow() { return true; }
}
