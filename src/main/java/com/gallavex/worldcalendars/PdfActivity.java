/*
 * Opens one PDF document and shows it either as a single rendered page bitmap inside nested scroll
 * views (paged mode) or through a ContinuousPdfView (continuous mode), alongside a page sidebar, a
 * two-row toolbar and a light or candle theme. onCreate builds every view, then openBook acquires
 * the edition and inspects it on the io executor, and displayBook attaches the file on the UI
 * thread and restores the reading position. The fields page, pendingFraction and zoom hold the
 * current position, and the generation counter lets background renders, posted callbacks and page
 * swipes detect that they have been superseded. The position is stored per document key and
 * edition hash when the mode changes and in onStop. Saving a copy runs on its own executor and
 * writes to a document the user picks through the system document picker.
 */
package com.gallavex.worldcalendars;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfActivity extends LocalizedActivity {
    /**
     * Preference file holding the last reading mode and, under positionKey() prefixes, each
     * document's page, fraction and zoom.
     */
    private static final String READING_PREFS = "gallavex_pdf_reading_v1";

    /**
     * Single thread that runs opening, paged rasterising and the final session close in submission
     * order, so the render session is only ever touched from this thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Export copies get their own thread so a long copy does not queue in front of page renders on
     * io.
     */
    private final ExecutorService exportIo = Executors.newSingleThreadExecutor();
    private String key;
    private String requestedEdition;
    private SharedPreferences readingPrefs;
    private PdfLibraryStore.Edition edition;
    private File file;
    private LinearLayout root;
    private LinearLayout identityBar, controlCard, actionRow, navRow;
    private ScrollView vertical;
    private HorizontalScrollView horizontal;
    private ImageView image;
    private FrameLayout content;
    private FrameLayout openingLayer;
    private AnnualCalendarBackground openingCalendar;
    private TextView openingStatus;
    private View scrim;
    private PdfSidebar sidebar;
    private ContinuousPdfView continuous;
    private Button back, contents, save;
    private Button lightMode, candleMode, pagedMode, scrollMode;
    private Button previous, next, minus, plus;
    private EditText pageInput;
    private TextView titleView, status;
    private ReaderReminderCard reminderCard;
    private Bitmap pagedBitmap;
    private boolean scrollReading = false;
    private boolean candleTheme = false, candlePagesEnabled = true;
    private boolean sidebarOpen = false, splitSidebar = false;
    private boolean readerResumed;
    /**
     * pageReady is true only once a paged bitmap is shown and scrolled; rendering is true while a
     * paged render is in flight; exporting blocks a second export.
     */
    private boolean pageReady = false, rendering = false, exporting = false;
    /**
     * Volatile because background tasks on both executors read it to abandon work after onDestroy.
     */
    private volatile boolean destroyed = false;
    /**
     * pendingFraction is the scroll fraction within the current page, used whenever the displayed
     * image cannot supply one; zoom is kept in the range PdfReadingPosition.zoom allows.
     */
    private float pendingFraction = 0f, zoom = 1f;
    /**
     * renderWidth records the width the last paged render was made for, so a later layout change
     * re-renders only when the width really differs.
     */
    private int panelWidth = 0, renderWidth = 0, count = 0, page = 0;
    /**
     * Holds the generation value current when a swipe was armed; -1 means no swipe is armed.
     */
    private int swipeGeneration = -1;
    /**
     * Incremented by every paged render, every mode switch and onDestroy; each async step compares
     * its captured token against it and drops its result on a mismatch.
     */
    private volatile int generation = 0;
    private final PageSwipe pageSwipe = new PageSwipe();
    private ReaderTheme theme = ReaderTheme.light();

    private PdfRenderSession pagedSession;
    /**
     * Created lazily; every call site shown runs inside an io task, so creation, rasterising and
     * the close in onDestroy all happen on that single thread.
     */
    private PdfRenderSession renderSession() {
        if (pagedSession == null) pagedSession = new PdfRenderSession(this);
        return pagedSession;
    }

    /**
     * Including the edition hash keeps positions of different editions of the same key apart, e.g.
     * key "atlas" with hash "ab12" yields "position.atlas.ab12." followed by page, fraction or
     * zoom.
     */
    private String positionKey() {
        return "position." + key + "." + edition.hash + ".";
    }

    /**
     * Allows one pixel per 16 bytes of the app's memory class, at least 1,000,000 and at most
     * MAX_PIXELS; a 256 MB class gives 256 × 1,048,576 / 16 = 16,777,216 pixels before the cap,
     * and a missing service falls back to 128 MB.
     */
    private int pagedPixelBudget() {
        ActivityManager activity = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        int memoryClass = activity == null ? 128 : activity.getMemoryClass();
        long byMemory = Math.max(1_000_000L, (long) memoryClass * 1024L * 1024L / 16L);
        return (int) Math.min(PdfRasterProtocol.MAX_PIXELS, byMemory);
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Row height comes from ToolbarMetrics and grows with the user's font scale and when touch
     * exploration is on, so controls stay large enough to hit and read.
     */
    private int toolbarHeight() {
        AccessibilityManager accessibility =
            (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        boolean touchGuide =
            accessibility != null && accessibility.isTouchExplorationEnabled();
        return dp(ToolbarMetrics.rowHeightDp(
            getResources().getConfiguration().fontScale, touchGuide));
    }

    /**
     * Builds a compact single-line toolbar button with no minimum width, so addWeighted alone sets
     * its width; removing the state list animator drops the default press elevation animation.
     */
    private Button button(String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(10.2f);
        b.setSingleLine(true);
        b.setIncludeFontPadding(false);
        b.setMinHeight(toolbarHeight());
        b.setMinimumHeight(toolbarHeight());
        b.setMinimumWidth(0);
        b.setMinWidth(0);
        b.setPadding(dp(4), dp(2), dp(4), dp(2));
        b.setStateListAnimator(null);
        return b;
    }

    /**
     * Passes 1 for the button at the start of each two-button pair (light, paged, previous,
     * minus), 3 for the one at the end, and 0 for the rest.
     */
    private void styleButton(Button button, boolean selected) {
        int icon = 0;
        if (button == lightMode || button == pagedMode
            || button == previous || button == minus) icon = 1;
        else if (button == candleMode || button == scrollMode
            || button == next || button == plus) icon = 3;
        PremiumControls.toolbarButton(button, theme, selected, icon);
    }

    /**
     * Returns early when called before onCreate has built the toolbar; the selected flags mirror
     * the sidebar state, the theme and the reading mode.
     */
    private void refreshControlStyles() {
        if (controlCard == null) return;
        styleButton(back, false); styleButton(contents, sidebarOpen);
        styleButton(save, false); styleButton(lightMode, !candleTheme);
        styleButton(candleMode, candleTheme); styleButton(pagedMode, !scrollReading);
        styleButton(scrollMode, scrollReading); styleButton(previous, false);
        styleButton(next, false); styleButton(minus, false); styleButton(plus, false);
        PremiumControls.toolbarInput(pageInput, theme);
    }

    /**
     * Touches every view built in onCreate, so it must not run before them; the opening layer is
     * skipped once revealFirstPage has cleared it.
     */
    private void applyTheme() {
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        PremiumControls.tray(controlCard, theme);
        if (reminderCard != null) reminderCard.setTheme(theme);
        root.setBackgroundColor(theme.appBg);
        identityBar.setBackgroundColor(theme.accent);
        titleView.setTextColor(theme.textOnAccent);
        status.setTextColor(theme.textOnAccent);
        content.setBackgroundColor(theme.appBg);
        if (openingLayer != null) {
            openingLayer.setBackgroundColor(theme.appBg);
            openingCalendar.setAppearance(candleTheme, false);
            openingStatus.setTextColor(theme.textMuted);
            openingStatus.setBackgroundColor(theme.appBg);
        }
        vertical.setBackgroundColor(theme.appBg);
        horizontal.setBackgroundColor(theme.appBg);
        scrim.setBackgroundColor(theme.scrim);
        refreshControlStyles();
        sidebar.applyTheme(theme);
        continuous.applyTheme(theme);
        applyPageColours();
    }

    /**
     * Warm pages apply only when the candle theme is on and candle pages are enabled; the sidebar
     * and continuous view recolour through setNightPages.
     */
    private void applyPageColours() {
        boolean night = candleTheme && candlePagesEnabled;
        sidebar.setNightPages(night);
        continuous.setNightPages(night);
    }

    /**
     * The position is read before the theme changes because the paged bitmap has its colours
     * applied at render time (PdfNightPages), so only a fresh render at the same place shows the
     * new theme.
     */
    private void setTheme(boolean candle) {
        if (candleTheme == candle) return;
        // Null when no document is displayed yet, which skips the re-render below.
        PdfReadingPosition target = count <= 0 || edition == null ? null : position();
        candleTheme = candle;
        getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE)
            .edit().putBoolean("candleTheme", candle).apply();
        applyTheme();
        if (target != null && !scrollReading) renderPaged(target);
    }

    /**
     * Reached by long-pressing the candle button; choice 0 (warm pages) enables night page colours
     * and choice 1 keeps the PDF's own colours.
     */
    private void chooseCandlePages() {
        String[] choices = {
            AppLanguage.string(this, R.string.wc_warm_pages),
            AppLanguage.string(this, R.string.wc_original_pdf)};
        new AlertDialog.Builder(this)
            .setTitle(AppLanguage.string(this, R.string.wc_candle_pages))
            .setSingleChoiceItems(choices, candlePagesEnabled ? 0 : 1, (dialog, index) -> {
                boolean enabled = index == 0;
                if (candlePagesEnabled != enabled) {
                    // Captured before the flag flips so the re-render keeps the reader's place.
                    PdfReadingPosition target = count <= 0 || edition == null ? null : position();
                    candlePagesEnabled = enabled;
                    getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE).edit()
                        .putBoolean("candlePagesEnabled", enabled).apply();
                    applyPageColours();
                    // A paged re-render is needed only when the candle theme is active, because
                    // the flag changes nothing under the light theme.
                    if (target != null && candleTheme && !scrollReading) renderPaged(target);
                }
                dialog.dismiss();
            }).setNegativeButton(AppLanguage.string(this, R.string.wc_cancel), null).show();
    }
 

/**
 * Adds a horizontal sub-row that takes a weighted share of the parent row and holds a pair or trio
 * of controls.
 */
private LinearLayout group(LinearLayout parent, float weight, int startMargin) {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            weight);
        params.leftMargin = startMargin;
        parent.addView(group, params);
        return group;
    }

    /**
     * Sizes a control from its label measured in bold, so styling that bolds the label still fits;
     * the page field is measured with the six-character sample "100000" so its width does not
     * depend on what is typed.
     */
    private void addWeighted(LinearLayout row, View view, float weight,
                             int startMargin) {
        float labelWidth = 0f;
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            TextPaint paint = new TextPaint(label.getPaint());
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            String text = view instanceof EditText ? "100000"
                : label.getText().toString();
            labelWidth = paint.measureText(text);
        }
        int width = ToolbarMetrics.controlWidthPx(
            getResources().getDisplayMetrics().density, labelWidth,
            view instanceof EditText, toolbarHeight() >= dp(48));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            width, ViewGroup.LayoutParams.MATCH_PARENT, weight);
        params.leftMargin = startMargin;
        row.addView(view, params);
    }

    /**
     * Wraps a toolbar row so it can scroll sideways when large text makes it wider than the
     * screen; fillViewport stretches it to full width when it fits.
     */
    private HorizontalScrollView toolbarRow(LinearLayout row) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        scroll.setClipToPadding(true);
        scroll.addView(row, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        return scroll;
    }

    /**
     * Removes the opening cover at most once; nulling the three fields turns later calls into
     * no-ops and tells applyTheme, layoutSidebar, showPosition and renderPaged to skip it.
     */
    private void revealFirstPage() {
        if (openingLayer == null) return;
        content.removeView(openingLayer);
        openingLayer = null;
        openingCalendar = null;
        openingStatus = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The document key and optional edition come from the launching intent; a restored
        // instance state can override the edition.
        key = getIntent().getStringExtra("key");
        requestedEdition = getIntent().getStringExtra("edition");
        if (savedInstanceState != null)
            requestedEdition = savedInstanceState.getString("edition", requestedEdition);
        // Finishes at once when the key fails LocalFiles.validDoc or an edition other than
        // "factory" is requested.
        if (!LocalFiles.validDoc(key)
            || requestedEdition != null && !"factory".equals(requestedEdition)) { finish(); return; }
        readingPrefs = getSharedPreferences(READING_PREFS, MODE_PRIVATE);
        // The restored instance state wins over the stored preference, which defaults to paged
        // mode.
        scrollReading = savedInstanceState == null
            ? readingPrefs.getBoolean("continuous", false)
            : savedInstanceState.getBoolean("continuous",
                readingPrefs.getBoolean("continuous", false));
        SharedPreferences ui = getSharedPreferences("gallavex_pdf_ui_v1", MODE_PRIVATE);
        // Each flag falls back to an older key ("darkTheme", "nightPagesEnabled") when the current
        // one has never been written.
        candleTheme = ui.getBoolean("candleTheme", ui.getBoolean("darkTheme", false));
        candlePagesEnabled = ui.getBoolean("candlePagesEnabled", ui.getBoolean("nightPagesEnabled", true));
        theme = candleTheme ? ReaderTheme.candle() : ReaderTheme.light();
        // On API 30 and later the window draws behind the system bars, with LocalFiles.insets
        // applied to the frame below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getWindow().setDecorFitsSystemWindows(false);

        FrameLayout frame = new FrameLayout(this);
        setContentView(frame);
        LocalFiles.insets(frame);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        frame.addView(root, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The reminder card is attached to the outer frame so it sits above the whole reader
        // column.
        reminderCard = new ReaderReminderCard(this, frame, theme);

        identityBar = new LinearLayout(this);
        identityBar.setOrientation(LinearLayout.HORIZONTAL);
        identityBar.setGravity(Gravity.CENTER_VERTICAL);
        identityBar.setPadding(dp(8), dp(6), dp(8), dp(6));
        root.addView(identityBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.gallavex_logo);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
    mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(dp(24), dp(24));
    markParams.rightMargin = dp(6); identityBar.addView(mark, markParams);
        titleView = new TextView(this);
        titleView.setText(LocalFiles.title(key));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextSize(16); titleView.setTypeface(Typeface.DEFAULT_BOLD);
        identityBar.addView(titleView, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        status = new TextView(this); status.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        status.setTextSize(11.5f); status.setText(AppLanguage.string(this, R.string.wc_opening));
        identityBar.addView(status, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Two stacked toolbar rows: actions (back, contents, save, theme) and navigation (mode,
        // page, zoom).
        controlCard = new LinearLayout(this);
        controlCard.setOrientation(LinearLayout.VERTICAL);
        controlCard.setPadding(dp(3), dp(3), dp(3), dp(3));
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(dp(6), dp(2), dp(6), dp(2));
        root.addView(controlCard, cardParams);
        actionRow = new LinearLayout(this);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        controlCard.addView(toolbarRow(actionRow),
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight()));
        Button back = this.back = button(AppLanguage.string(this, R.string.wc_back));
        PremiumControls.attachToolbarGlyph(back, 1);
        back.setOnClickListener(v -> finish());
        addWeighted(actionRow, back, .95f, 0);
        Button contentsButton = this.contents = button(AppLanguage.string(this, R.string.wc_contents));
        PremiumControls.attachToolbarGlyph(contentsButton, 2);
        // Stays disabled until displayBook has a document to list.
        contentsButton.setContentDescription(AppLanguage.string(this, R.string.wc_open_pages)); contentsButton.setEnabled(false);
        contentsButton.setOnClickListener(v -> setSidebar(!sidebarOpen));
        addWeighted(actionRow, contentsButton, 1f, dp(3));
        Button save = this.save = button(AppLanguage.string(this, R.string.wc_save));
        PremiumControls.attachToolbarGlyph(save, 3);
        // Enabled in displayBook once an edition is held, and again after each export finishes.
        save.setEnabled(false);
        save.setContentDescription(AppLanguage.string(this, R.string.wc_save_pdf_copy));
        save.setOnClickListener(v -> chooseExportDestination());
        addWeighted(actionRow, save, .88f, dp(3));
        LinearLayout themeGroup = group(actionRow, 1.64f, dp(3));
        Button light = this.lightMode = button(AppLanguage.string(this, R.string.wc_light));
        PremiumControls.attachToolbarGlyph(light, 4);
        light.setOnClickListener(v -> setTheme(false)); addWeighted(themeGroup, light, .78f, 0);
        Button candle = this.candleMode = button(AppLanguage.string(this, R.string.wc_candle));
        PremiumControls.attachToolbarGlyph(candle, 5);
        candle.setContentDescription(AppLanguage.string(this, R.string.wc_candle_help));
        candle.setOnClickListener(v -> setTheme(true));
        candle.setOnLongClickListener(v -> { chooseCandlePages(); return true; });
        addWeighted(themeGroup, candle, .86f, 0);
        navRow = new LinearLayout(this); navRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams navParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, toolbarHeight());
        navParams.topMargin = dp(2); controlCard.addView(toolbarRow(navRow), navParams);
        LinearLayout view = group(navRow, 2.02f, 0);
        Button paged = this.pagedMode = button(AppLanguage.string(this, R.string.wc_paged));
        PremiumControls.attachToolbarGlyph(paged, 6);
        // The mode buttons stay disabled until displayBook runs, because setReadingMode needs a
        // page count.
        paged.setEnabled(false); paged.setContentDescription(AppLanguage.string(this, R.string.wc_paged_help));
        paged.setOnClickListener(v -> setReadingMode(false));
        addWeighted(view, paged, .96f, 0);
        Button scroll = this.scrollMode = button(AppLanguage.string(this, R.string.wc_continuous));
        PremiumControls.attachToolbarGlyph(scroll, 7);
        scroll.setEnabled(false); scroll.setContentDescription(AppLanguage.string(this, R.string.wc_continuous_help));
        scroll.setOnClickListener(v -> setReadingMode(true));
        addWeighted(view, scroll, 1.06f, 0);
        LinearLayout navigation = group(navRow, 1.88f, dp(3));
        previous = button("‹"); previous.setContentDescription(AppLanguage.string(this, R.string.wc_previous_page));
        // render clamps the target, so pressing previous on the first page keeps page 0.
        previous.setOnClickListener(v -> render(this.page - 1));
        addWeighted(navigation, previous, .54f, 0);
        pageInput = new EditText(this);
        pageInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        pageInput.setImeOptions(EditorInfo.IME_ACTION_GO);
        pageInput.setSingleLine(true); pageInput.setTextSize(12); pageInput.setPadding(dp(6), 0, dp(6), 0);
        pageInput.setMinHeight(toolbarHeight()); pageInput.setMinimumHeight(toolbarHeight());
        pageInput.setIncludeFontPadding(false); pageInput.setSelectAllOnFocus(true);
        pageInput.setGravity(Gravity.CENTER);
        pageInput.setContentDescription(AppLanguage.string(this, R.string.wc_page_number));
        pageInput.setHint(AppLanguage.string(this, R.string.wc_pg));
        pageInput.setOnEditorActionListener((v, actionId, event) -> {
            // Accepts the Go or Done IME action or a hardware Enter key-down; any other event is
            // left to the default handling.
            if (actionId != EditorInfo.IME_ACTION_GO && actionId != EditorInfo.IME_ACTION_DONE
                && (event == null || event.getAction() != KeyEvent.ACTION_DOWN
                || event.getKeyCode() != KeyEvent.KEYCODE_ENTER)) return false;
            applyPageJump(); return true;
        });
        addWeighted(navigation, pageInput, .80f, 0);
        next = button("›"); next.setContentDescription(AppLanguage.string(this, R.string.wc_next_page));
        next.setOnClickListener(v -> render(this.page + 1));
        addWeighted(navigation, next, .54f, 0);
        LinearLayout magnification = group(navRow, 1.04f, dp(3));
        minus = button("−"); minus.setContentDescription(AppLanguage.string(this, R.string.wc_zoom_out));
        // Zoom moves in steps of 0.25 and PdfReadingPosition.zoom clamps the result; setEnabled
        // disables minus at 1× and plus at 2.5×.
        minus.setOnClickListener(v -> changeZoom(zoom - .25f));
        addWeighted(magnification, minus, .52f, 0);
        plus = button("+"); plus.setContentDescription(AppLanguage.string(this, R.string.wc_zoom_in));
        plus.setOnClickListener(v -> changeZoom(zoom + .25f));
        // Navigation and zoom stay disabled until the first page has been shown.
        addWeighted(magnification, plus, .52f, 0); setEnabled(false);

        // The paged image sits in a horizontal scroll inside a vertical scroll so a zoomed page
        // can be panned both ways.
        vertical = new ScrollView(this); horizontal = new HorizontalScrollView(this);
        horizontal.setFillViewport(true);
        image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setContentDescription(AppLanguage.string(this, R.string.wc_page_gestures));
        horizontal.addView(image, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        vertical.addView(horizontal, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(vertical, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Called as the continuous view scrolls; the toolbar is refreshed only when the page
        // number changes, and with updateEditor false so a page number being typed is not
        // overwritten.
        continuous = new ContinuousPdfView(this, positionValue -> {
            if (destroyed || !scrollReading || count <= 0) return;
            boolean changed = page != positionValue.page;
            page = positionValue.page; pendingFraction = positionValue.fraction;
            if (changed) refreshPosition(false);
        });
        content.addView(continuous, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        vertical.setVisibility(scrollReading ? View.GONE : View.VISIBLE);
        // Opaque cover shown until the first page is readable; being clickable, it stops touches
        // from reaching the views beneath it.
        openingLayer = new FrameLayout(this);
        openingLayer.setBackgroundColor(theme.appBg);
        openingLayer.setClickable(true);
        openingLayer.setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        openingCalendar = new AnnualCalendarBackground(this);
        openingCalendar.setAppearance(candleTheme, false);
        openingLayer.addView(openingCalendar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        openingStatus = new TextView(this);
        openingStatus.setText(AppLanguage.string(this, R.string.wc_opening_pdf));
        openingStatus.setTextSize(11);
        openingStatus.setGravity(Gravity.CENTER);
        openingStatus.setPadding(dp(8), dp(4), dp(8), dp(4));
        openingLayer.addView(openingStatus, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        // Tells the calendar background how much of the top the status text occupies so the two do
        // not overlap.
        openingStatus.addOnLayoutChangeListener((unusedView, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            if (openingCalendar != null) openingCalendar.setReservedTop(bottom);
        });
        content.addView(openingLayer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // In continuous mode the cover is removed once the continuous view reports its first
        // visible page; paged mode removes it in renderPaged.
        continuous.setOnFirstVisible(() -> {
            if (!destroyed && scrollReading) revealFirstPage(); });
        scrim = new View(this);
        scrim.setContentDescription(AppLanguage.string(this, R.string.wc_close_pdf_nav));
        scrim.setOnClickListener(v -> setSidebar(false));
        scrim.setVisibility(View.GONE);
        content.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A thumbnail tap is ignored while a paged render is in flight or before a document is
        // open; an overlay sidebar closes first, a split one stays beside the page.
        sidebar = new PdfSidebar(this, key, index -> {
            if (rendering || destroyed || count == 0) return;
            if (!splitSidebar) setSidebar(false); render(index);
        });
        sidebar.setOnModeChanged(this::layoutSidebar); sidebar.setVisibility(View.GONE);
        content.addView(sidebar, new FrameLayout.LayoutParams(
            dp(128), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        // Only width changes matter, because the split decision and panel width depend on the
        // available width.
        content.addOnLayoutChangeListener((unusedView, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft)) layoutSidebar();
        });
        // A width change in paged mode makes the shown bitmap the wrong size; the check runs after
        // layout, and the renderWidth comparison avoids a second render when the width is already
        // current.
        vertical.addOnLayoutChangeListener((unusedView, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
            if ((right - left) != (oldRight - oldLeft) && file != null && count > 0)
                vertical.post(() -> {
                    if (destroyed || scrollReading || vertical.getWidth() <= 0) return;
                    if (vertical.getWidth() != renderWidth) renderPaged(position());
                });
        });
        // Restores whether the sidebar was open and whether it showed chapters.
        if (savedInstanceState != null) {
            sidebarOpen = savedInstanceState.getBoolean("sidebar", false);
            sidebar.setMode(savedInstanceState.getBoolean("chapters", false));
        }
        // Lets the continuous view tell the sidebar when document rendering should take priority
        // over thumbnails.
        sidebar.setPriorityGate(() ->
            scrollReading && continuous.prioritizeDocument());
        continuous.setOnReadable(sidebar::resumeThumbnails);
        // Layout and theming need the views above; openBook comes last because its result is
        // applied to them.
        layoutSidebar(); applyTheme(); openBook(savedInstanceState);
    }

    /**
     * Runs on io: acquires the edition, checks through the render session that the file's page
     * count is positive and matches the edition's, then hands the edition to displayBook on the UI
     * thread.
     */
    private void openBook(Bundle savedInstanceState) {
        io.execute(() -> {
            PdfLibraryStore.Edition acquired = null;
            try {
                acquired = PdfLibrary.create(this).acquire(key, requestedEdition);
                // Hands the edition back straight away if the activity was destroyed while
                // acquiring.
                if (destroyed) { PdfLibraryStore.release(acquired); return; }
                PdfRasterProtocol.Header header = renderSession().inspect(acquired.file);
                if (header.count < 1 || header.count != acquired.pages)
                    throw new IOException(
                        AppLanguage.string(this, R.string.wc_page_count_error));
                // The ratio from the inspected header's page size is passed on as the maximum
                // ratio the sidebar and continuous view lay out with.
                float maximumRatio = PdfReadingPosition.ratio(
                    header.pageWidth, header.pageHeight);
                PdfLibraryStore.Edition ready = acquired;
                runOnUiThread(() -> displayBook(ready, maximumRatio, savedInstanceState));
            } catch (Exception | OutOfMemoryError error) {
                // A failure at any step releases whatever was acquired and shows a dialog whose
                // button or cancel finishes the activity.
                PdfLibraryStore.release(acquired);
                runOnUiThread(() -> {
                    if (destroyed || isFinishing()) return;
                    status.setText(AppLanguage.string(this, R.string.wc_unable_pdf));
                    new AlertDialog.Builder(this)
                        .setTitle(AppLanguage.string(this, R.string.wc_cannot_pdf))
                        .setMessage(error.getMessage())
                        .setPositiveButton(AppLanguage.string(this, R.string.wc_back),
                            (dialog, which) -> finish())
                        .setOnCancelListener(dialog -> finish()).show(); });
            }
        });
    }

    /**
     * Takes over the edition acquired in openBook, or releases it if the activity is already going
     * away.
     */
    private void displayBook(PdfLibraryStore.Edition acquired, float maximumRatio,
                             Bundle savedInstanceState) {
        if (destroyed || isFinishing()) { PdfLibraryStore.release(acquired); return; }
        edition = acquired; file = acquired.file; count = acquired.pages;
        titleView.setContentDescription(LocalFiles.title(key)
            + " · " + PdfLibrary.provenance(acquired));
        sidebar.attach(file, count, acquired.index, maximumRatio);
        continuous.attach(file, count, maximumRatio);
        contents.setEnabled(true); save.setEnabled(!exporting);
        pagedMode.setEnabled(true); scrollMode.setEnabled(true);
        String book = positionKey();
        // A positive "page" extra is 1-based and overrides the stored position with a fraction of
        // 0, so extra 5 opens page index 4 at its top.
        int opening = getIntent().getIntExtra("page", 0);
        int savedPage = opening > 0 ? opening - 1 : readingPrefs.getInt(book + "page", 0);
        float savedFraction = opening > 0 ? 0f
            : readingPrefs.getFloat(book + "fraction", 0f);
        zoom = readingPrefs.getFloat(book + "zoom", 1f);
        // A restored instance state overrides both the extra and the stored position.
        if (savedInstanceState != null && savedInstanceState.containsKey("page")) {
            savedPage = savedInstanceState.getInt("page");
            savedFraction = savedInstanceState.getFloat("fraction", 0f);
            zoom = savedInstanceState.getFloat("zoom", zoom);
        }
        // Zoom is clamped before use, and applyTheme runs again now that the document is attached
        // to the sidebar and continuous view.
        zoom = PdfReadingPosition.zoom(zoom); applyTheme();
        showPosition(new PdfReadingPosition(savedPage, savedFraction).clamp(count));
    }

    private void updateModeButtons() { refreshControlStyles(); }

    /**
     * Paged fraction is scroll offset over image height, e.g. scrollY 600 on a 2400-pixel image
     * gives 0.25; before the page is ready the pending fraction stands in.
     */
    private PdfReadingPosition position() {
        if (scrollReading && continuous != null) return continuous.position();
        float fraction = pageReady && image != null && image.getHeight() > 0
            ? (float) vertical.getScrollY() / image.getHeight() : pendingFraction;
        return new PdfReadingPosition(page, fraction).clamp(count);
    }

    /**
     * Reads the position before switching, then bumps the generation so any in-flight paged render
     * or armed swipe is discarded.
     */
    private void setReadingMode(boolean continuousMode) {
        if (scrollReading == continuousMode || destroyed || count == 0) return;
        PdfReadingPosition value = position();
        generation++; pageReady = false; rendering = false; pageSwipe.cancel(); swipeGeneration = -1;
        if (scrollReading) continuous.hide();
        else { image.setImageDrawable(null); pagedBitmap = null; }
        scrollReading = continuousMode;
        readingPrefs.edit().putBoolean("continuous", scrollReading).apply();
        updateModeButtons(); showPosition(value); savePosition();
    }

    /**
     * Clamps the value into the document, records it as the current page and fraction, then hands
     * it to whichever view the mode uses.
     */
    private void showPosition(PdfReadingPosition value) {
        if (openingStatus != null)
            openingStatus.setText(AppLanguage.string(this, R.string.wc_opening_pdf));
        PdfReadingPosition safe = value.clamp(count); page = safe.page; pendingFraction = safe.fraction;
        if (scrollReading) {
            vertical.setVisibility(View.GONE); continuous.show(safe, zoom); refreshPosition(true);
        } else {
            continuous.hide(); vertical.setVisibility(View.VISIBLE); renderPaged(safe);
        }
    }

    /**
     * The position is captured before the zoom changes so a paged re-render keeps the same page
     * and relative scroll.
     */
    private void changeZoom(float value) {
        PdfReadingPosition current = position();
        zoom = PdfReadingPosition.zoom(value);
        if (scrollReading) { continuous.changeZoom(zoom); refreshPosition(true); }
        else renderPaged(current);
    }

    /**
     * The page field is overwritten only when forced or when the user is not editing it, and only
     * if its text differs.
     */
    private void refreshPosition(boolean updateEditor) {
        String pageText = String.valueOf(page + 1);
        if ((updateEditor || !pageInput.hasFocus()) && !pageText.contentEquals(pageInput.getText()))
            pageInput.setText(pageText);
        sidebar.onPage(page);
        status.setText(AppLanguage.string(this, R.string.wc_page_range,
            page + 1, count, Math.round(zoom * 100f)));
        setEnabled(true);
    }

    /**
     * Out-of-range numbers take the same path as unparsable text, e.g. with 120 pages both "0" and
     * "121" show the toast and stay put.
     */
    private void applyPageJump() {
        try {
            int requested = Integer.parseInt(pageInput.getText().toString());
            if (requested < 1 || requested > count) throw new NumberFormatException();
            pageInput.clearFocus();
            InputMethodManager manager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null)
                manager.hideSoftInputFromWindow(pageInput.getWindowToken(), 0);
            render(requested - 1);
        } catch (NumberFormatException e) {
            Toast.makeText(this, AppLanguage.string(this, R.string.wc_valid_page),
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing before a document is displayed; otherwise stores the mode and this edition's
     * page, fraction and zoom.
     */
    private void savePosition() {
        if (edition == null || count == 0) return;
        PdfReadingPosition value = position();
        String book = positionKey();
        readingPrefs.edit().putBoolean("continuous", scrollReading)
            .putInt(book + "page", value.page)
            .putFloat(book + "fraction", value.fraction)
            .putFloat(book + "zoom", zoom).apply();
    }

    /**
     * Opening or closing the sidebar abandons any armed page swipe.
     */
    private void setSidebar(boolean open) {
        sidebarOpen = open; pageSwipe.cancel(); swipeGeneration = -1; layoutSidebar();
    }

    /**
     * Converts the available width to dp (content width, or the screen width before the first
     * layout), e.g. 1080 px at density 2.75 is 393 dp, and asks PdfIndex whether the open sidebar
     * can sit beside the page or must overlay it.
     */
    private void layoutSidebar() {
        if (destroyed || content == null || sidebar == null) return;
        final int availableContent = content.getWidth();
        final int availableDp = Math.max(1, Math.round(
            (availableContent > 0 ? availableContent
                : getResources().getDisplayMetrics().widthPixels)
                / getResources().getDisplayMetrics().density));
        splitSidebar = sidebarOpen && PdfIndex.split(availableDp);
        panelWidth = dp(PdfIndex.panelWidth(
            availableDp, sidebar.isChapters(),
            getResources().getConfiguration().fontScale));
        FrameLayout.LayoutParams panel =
            (FrameLayout.LayoutParams) sidebar.getLayoutParams();
        if (panel.width != panelWidth) {
            panel.width = panelWidth;
            sidebar.setLayoutParams(panel);
        }
        FrameLayout.LayoutParams view =
            (FrameLayout.LayoutParams) vertical.getLayoutParams();
        // In split mode the reading views and the opening cover are shifted right by the panel
        // width; as an overlay they stay in place behind the scrim.
        int shift = splitSidebar ? panelWidth : 0;
        if (view.leftMargin != shift) {
            view.leftMargin = shift;
            vertical.setLayoutParams(view);
        }
        FrameLayout.LayoutParams scroll =
            (FrameLayout.LayoutParams) continuous.getLayoutParams();
        if (scroll.leftMargin != shift) {
            scroll.leftMargin = shift;
            continuous.setLayoutParams(scroll);
        }
        if (openingLayer != null) {
            FrameLayout.LayoutParams opening =
                (FrameLayout.LayoutParams) openingLayer.getLayoutParams();
            if (opening.leftMargin != shift) {
                opening.leftMargin = shift;
                openingLayer.setLayoutParams(opening);
            }
        }
        scrim.setVisibility(sidebarOpen && !splitSidebar ? View.VISIBLE : View.GONE);
        // As an overlay, the hidden reading area leaves accessibility.
        vertical.setImportantForAccessibility(sidebarOpen && !splitSidebar
            ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        continuous.setImportantForAccessibility(sidebarOpen && !splitSidebar
            ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            : View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        sidebar.showPanel(sidebarOpen);
        contents.setText(sidebarOpen ? AppLanguage.string(this, R.string.wc_close)
            : AppLanguage.string(this, R.string.wc_contents));
        contents.setContentDescription(sidebarOpen
            ? AppLanguage.string(this, R.string.wc_close_pages)
            : AppLanguage.string(this, R.string.wc_open_pages));
        refreshControlStyles();
    }

    /**
     * Back closes an open sidebar before it leaves the reader.
     */
    @Override public void onBackPressed() {
        if (sidebarOpen) setSidebar(false); else super.onBackPressed();
    }

    /**
     * Swipes turn pages only in paged mode at 1× zoom, with a ready page no wider than its
     * viewport (one pixel of slack for rounding), more than one page, and the reading area not
     * covered by an overlay sidebar.
     */
    private boolean swipeAllowed() {
        return !scrollReading && pageReady && !destroyed && (!sidebarOpen || splitSidebar)
            && zoom == 1f && count > 1 && vertical != null && horizontal != null
            && image != null && image.getWidth() > 0 && horizontal.getWidth() > 0
            && image.getWidth() <= horizontal.getWidth() + 1;
    }

    private boolean startsInReader(MotionEvent event) {
        // The sidebar lives in the same FrameLayout as the image. It has
        // its own gestures and must never arm a page change.
        if (vertical == null || !vertical.isShown()) return false;
        int[] origin = new int[2];
        vertical.getLocationOnScreen(origin);
        float rawX = event.getRawX(), rawY = event.getRawY();
        return rawX >= origin[0] && rawX < origin[0] + vertical.getWidth()
            && rawY >= origin[1] && rawY < origin[1] + vertical.getHeight();
    }

    /**
     * Watches touches at activity level, before any child sees them, so a horizontal swipe over
     * the page can turn it while the scroll views still get normal events.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        int actionMask = event.getActionMasked();
        if (actionMask == MotionEvent.ACTION_DOWN) {
            pageSwipe.cancel(); swipeGeneration = -1;
            if (swipeAllowed() && startsInReader(event)) {
                swipeGeneration = generation;
                // The swipe is armed with a slop of at least 12 dp (or the system touch slop if
                // larger) and 64 dp as its second threshold.
                pageSwipe.begin(event.getRawX(), event.getRawY(),
                        Math.max(dp(12), ViewConfiguration.get(this).getScaledTouchSlop()),
                        dp(64));
            }
        } else if (actionMask == MotionEvent.ACTION_CANCEL
                || event.getPointerCount() != 1
                || actionMask == MotionEvent.ACTION_POINTER_DOWN
                || actionMask == MotionEvent.ACTION_POINTER_UP
                || !swipeAllowed() || swipeGeneration != generation) {
            // A second finger, a cancel or a reader that no longer allows
            // swiping abandons the gesture in progress.
            pageSwipe.cancel(); swipeGeneration = -1;
        } else if (actionMask == MotionEvent.ACTION_MOVE) {
            // MotionEvent reports raw screen coordinates only for the latest sample, so historical
            // samples are shifted by the raw-minus-local offset to keep every point in screen
            // space.
            float offsetX = event.getRawX() - event.getX();
            float offsetY = event.getRawY() - event.getY();
            for (int index = 0; index < event.getHistorySize(); index++)
                pageSwipe.move(event.getHistoricalX(index) + offsetX,
                        event.getHistoricalY(index) + offsetY);
            pageSwipe.move(event.getRawX(), event.getRawY());
        } else if (actionMask == MotionEvent.ACTION_UP) {
            int direction = pageSwipe.finish(event.getRawX(), event.getRawY());
            swipeGeneration = -1;
            // PageSwipe.target returns the current page when the swipe did not qualify or would
            // leave the document.
            int target = PageSwipe.target(page, count, direction);
            if (target != page) {
                // Children receive a cancel instead of the up, so the scroll views end their
                // gesture without a click or fling, and the event is consumed.
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                try { super.dispatchTouchEvent(cancel); }
                finally { cancel.recycle(); }
                render(target); return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Previous and next are also disabled at the first and last page, minus at 1× and plus at
     * 2.5×.
     */
    private void setEnabled(boolean enabled) {
        previous.setEnabled(enabled && page > 0);
        next.setEnabled(enabled && page < count - 1); pageInput.setEnabled(enabled);
        minus.setEnabled(enabled && zoom > 1f);
        plus.setEnabled(enabled && zoom < 2.5f);
        refreshControlStyles();
    }

    /**
     * Every jump starts at the top of the requested page after clamping to the document.
     */
    private void render(int requested) {
        if (count == 0 || destroyed) return;
        PdfReadingPosition value = new PdfReadingPosition(requested, 0f).clamp(count);
        if (scrollReading) {
            page = value.page; pendingFraction = 0f; continuous.go(value); refreshPosition(true);
        } else renderPaged(value);
    }

    /**
     * Rasterises one page on io at the viewport width scaled by zoom; the generation token taken
     * here lets each later step drop its result once another render, a mode switch or onDestroy
     * has happened.
     */
    private void renderPaged(PdfReadingPosition value) {
        if (count == 0 || file == null || destroyed || scrollReading) return;
        if (openingStatus != null)
            openingStatus.setText(AppLanguage.string(this, R.string.wc_rendering));
        PdfReadingPosition safe = value.clamp(count);
        rendering = true; pageReady = false; pageSwipe.cancel(); swipeGeneration = -1;
        page = safe.page; pendingFraction = safe.fraction;
        int target = page, token = ++generation; float fraction = pendingFraction;
        setEnabled(false); pageInput.setText(String.valueOf(page + 1));
        sidebar.onPage(page);
        status.setText(AppLanguage.string(this, R.string.wc_render_progress,
            page + 1, count));
        // Before the first layout the viewport width is estimated as the screen width minus a
        // split sidebar, never below 1.
        int scrollWidth = vertical.getWidth() > 0 ? vertical.getWidth()
            : Math.max(1, getResources().getDisplayMetrics().widthPixels
                - (splitSidebar ? panelWidth : 0));
        final int availableWidth = scrollWidth; renderWidth = availableWidth;
        final int displayWidth = PdfReadingPosition.displayWidth(availableWidth, zoom);
        final int pixelBudget = pagedPixelBudget();
        // Values are copied into finals so the background task does not read fields the UI thread
        // may change.
        final File pdfFile = file; final int pageCount = count;
        final boolean nightPage = candleTheme && candlePagesEnabled;
    io.execute(() -> {
            if (destroyed || token != generation) return;
            Bitmap bitmap = null;
            try {
                PdfRenderSession.Raster raster = renderSession().raster(
                    pdfFile, target, displayWidth, pixelBudget, pageCount);
                bitmap = raster.bitmap;
                int displayedWidth = displayWidth;
                int displayedHeight = PdfReadingPosition.displayHeight(
                    displayedWidth, PdfReadingPosition.ratio(
                        raster.pageWidth, raster.pageHeight));
                // Night colours are applied to the bitmap on the background thread, before it
                // reaches the UI.
                if (nightPage) PdfNightPages.apply(bitmap);
                final Bitmap ready = bitmap;
                runOnUiThread(() -> {
                    // A stale result is recycled because no view holds it.
                    if (destroyed || token != generation || scrollReading) {
                        ready.recycle(); return;
                    }
                    pagedBitmap = ready; image.setImageBitmap(ready);
                    image.setLayoutParams(new FrameLayout.LayoutParams(
                        displayedWidth, displayedHeight));
                    horizontal.scrollTo(0, 0);
                    // The scroll offset is applied on the next animation frame, after the new
                    // layout params have been laid out, so the scroll range already matches the
                    // new page height.
                    vertical.postOnAnimation(() -> {
                        if (destroyed || token != generation || scrollReading) return;
                        vertical.scrollTo(0, PdfReadingPosition.offset(
                            displayedHeight, fraction));
                        pageReady = true; rendering = false; revealFirstPage();
                        refreshPosition(true);
                    });
                });
            } catch (Exception | OutOfMemoryError error) {
                // On failure the status shows the reason and controls are re-enabled at the old
                // page; pageReady stays false, so swiping remains off.
                if (bitmap != null) bitmap.recycle();
                Throwable failure = error; runOnUiThread(() -> {
                    if (destroyed || token != generation || scrollReading) return;
                    status.setText(AppLanguage.string(this,
                        R.string.wc_render_failed_reason, failure.getMessage()));
                    rendering = false; setEnabled(true);
                    if (openingStatus != null)
                        openingStatus.setText(AppLanguage.string(
                            this, R.string.wc_render_failed));
                });
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Posted so layoutSidebar reads the content width after the new configuration has been
        // laid out.
        if (content != null) content.post(this::layoutSidebar);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        if (edition != null && count > 0) {
            PdfReadingPosition value = position();
            // The edition id is saved so onCreate can request the same edition again.
            outState.putString("edition", edition.id);
            outState.putInt("page", value.page);
            outState.putFloat("fraction", value.fraction);
            outState.putFloat("zoom", zoom);
        }
        outState.putBoolean("continuous", scrollReading);
        outState.putBoolean("sidebar", sidebarOpen);
        outState.putBoolean("chapters", sidebar != null && sidebar.isChapters());
        super.onSaveInstanceState(outState);
    }

    /**
     * Storing the position in onStop covers leaving the app as well as finishing.
     */
    @Override protected void onStop() { savePosition(); super.onStop(); }

    /**
     * Asks the system document picker for a new PDF destination with a suggested file name; the
     * result arrives in onActivityResult under request code 201.
     */
    private void chooseExportDestination() {
        if (edition == null || exporting) return;
        Intent request = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/pdf")
            .putExtra(Intent.EXTRA_TITLE, PdfLibrary.exportName(key, edition));
        try { startActivityForResult(request, 201); }
        catch (ActivityNotFoundException e) {
        Toast.makeText(this,
            AppLanguage.string(this, R.string.wc_no_document_provider),
            Toast.LENGTH_LONG).show(); }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, cancelled picks, results after destruction and a pick while an
        // export is running.
        if (requestCode != 201 || resultCode != RESULT_OK || data == null
            || destroyed || exporting) return;
        Uri destination = data.getData();
        // Only content URIs are accepted as destinations.
        if (destination == null || !"content".equals(destination.getScheme())) return;
        File source = file; Context context = getApplicationContext();
        // The flag and disabled button keep a second export from starting until the finally block
        // clears them.
        exporting = true; save.setEnabled(false); refreshControlStyles();
        exportIo.execute(() -> {
            PdfLibraryStore.Edition acquired = null;
            try {
                // With no open file, the export acquires its own edition.
                if (source == null)
                    acquired = PdfLibrary.create(context).acquire(
                        key, requestedEdition);
                File exportSource = source != null ? source : acquired.file;
                // The copy runs through BoundedProviderTransfer with its TIMEOUT_MS; ticket.check
                // runs before each read and after the last write, and "wt" truncates any existing
                // content at the destination.
                BoundedProviderTransfer.run((ticket) -> {
                    try (InputStream input = new FileInputStream(exportSource);
                         OutputStream output = context.getContentResolver()
                             .openOutputStream(destination, "wt")) {
                        if (output == null) throw new IOException(
                            AppLanguage.string(this, R.string.wc_no_destination));
                        // Copies in 32 KB chunks, reporting each chunk to ticket.progress.
                        byte[] buffer = new byte[32768]; int copied = 0, read;
                        while (true) {
                            ticket.check();
                            read = input.read(buffer);
                            if (read < 0) break;
                            copied = ticket.progress(read, copied);
                            if (read > 0) output.write(buffer, 0, read);
                        }
                        ticket.check(); output.flush();
                    }
                    ticket.check();
                    return Boolean.TRUE;
                }, () -> {}, BoundedProviderTransfer.TIMEOUT_MS);
                exportMessage(AppLanguage.string(this, R.string.wc_pdf_saved));
            } catch (Exception e) {
                exportMessage(AppLanguage.string(
                    this, R.string.wc_pdf_save_failed, e.getMessage()));
            } finally {
                // The finally block releases any edition taken for the export and, back on the UI
                // thread, re-enables save only if a document is displayed.
                PdfLibraryStore.release(acquired);
                runOnUiThread(() -> { exporting = false;
                    if (!destroyed) { save.setEnabled(edition != null);
                        refreshControlStyles(); } });
            }
        });
    }

    private void exportMessage(String message) {
        runOnUiThread(() -> { if (!destroyed)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show(); });
    }

    /**
     * readerResumed gates alarmCover, which is re-run on resume, on window focus and whenever
     * AgendaAlarmService notifies its observers.
     */
    @Override protected void onResume() {
        super.onResume();
        readerResumed = true;
        if (reminderCard != null) reminderCard.resume();
        AgendaAlarmService.observe(alarmCover); alarmCover.run();
    }
    @Override protected void onPause() {
        readerResumed = false;
        AgendaAlarmService.unobserve(alarmCover);
        if (reminderCard != null) reminderCard.pause();
        super.onPause();
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) alarmCover.run();
    }
    private final Runnable alarmCover = () -> {
        if (readerResumed && !isFinishing()) AgendaAlarmService.presentIfForeground(this);
    };

    /**
     * destroyed is set and the generation bumped first so queued and running tasks give up; the
     * session close is queued behind any pending io work, and shutdown still lets that queue drain
     * before the edition is released.
     */
    @Override protected void onDestroy() {
        if (reminderCard != null) reminderCard.close();
        destroyed = true; exportIo.shutdownNow();
        pageReady = false; pageSwipe.cancel(); generation++;
        if (continuous != null) continuous.dispose();
        if (sidebar != null) sidebar.dispose();
        if (image != null) image.setImageDrawable(null);
        pagedBitmap = null;
        io.execute(() -> { if (pagedSession != null) pagedSession.close(); });
        io.shutdown();
        PdfLibraryStore.release(edition);
        super.onDestroy();
    }
}
