/*
 * Builds a PDF navigation panel that lists one row per page with a rendered thumbnail, or one row
 * per index entry, and passes a tapped row's zero-based page to the Selection callback. Thumbnails
 * render one at a time on a single background thread. scheduleThumbnail picks the first visible
 * page that has neither a cached bitmap nor a recorded failure and sets busy. completeThumbnail
 * then runs on the main thread, stores the result, rebinds the visible rows and schedules the next
 * page. A generation counter, bumped by attach and setNightPages, makes results from an earlier
 * document or colour mode get recycled instead of cached.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

final class PdfSidebar extends LinearLayout {
    /**
     * Receives only pages already checked to lie in 0..count-1.
     */
    interface Selection {
        void openPage(int page);
    }

    private final PdfRenderSession session;
    private final Selection selection;
    private final NavigatorAdapter adapter = new NavigatorAdapter();
    private final ListView list;
    private final LinearLayout tabs;
    private final Button pagesTab;
    private final Button chaptersTab;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Having one thread keeps renders and the final session close in submission order, and the
     * busy flag keeps at most one render queued at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * While this returns true, scheduleThumbnail starts nothing. Loading picks up again on the
     * next scroll, resize, page change or resumeThumbnails call.
     */
    private BooleanSupplier defer = () -> false;
    /**
     * Keyed by zero-based page and sized in bytes, so the 8 MiB budget limits pixels, not entries.
     * For example, a 200×283 bitmap at four bytes per pixel costs 226,400 bytes, so about 37 fit.
     */
    private final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(Integer key, Bitmap value) {
            return value.getByteCount();
        }
    };
    /**
     * Pages whose render produced no bitmap. They are skipped when scheduling and labelled as
     * failed, until attach or setNightPages clears them.
     */
    private final HashSet<Integer> failed = new HashSet<>();
    private PdfIndex.Entry[] index;
    private int count;
    private int current;
    /**
     * -1 leaves no chapter row highlighted.
     */
    private int activeChapter = -1;
    private boolean chapters = false;
    private boolean showing = false;
    private boolean busy = false;
    private boolean closed = false;
    /**
     * Captured by each render request and compared on completion, so a bump discards any render
     * still in flight.
     */
    private int generation;
    /**
     * Height-to-width ratio used to size rows whose thumbnail has not loaded yet.
     */
    private float firstRatio = 1.414214f;
    private File file;
    private boolean nightPages;
    private ReaderTheme theme = ReaderTheme.light();
    private Runnable modeChanged;

    /**
     * count stays 0 until attach, so until then the adapter shows no rows and no thumbnails are
     * scheduled.
     */
    PdfSidebar(Context context, String pdfPath, Selection selection) {
        super(context);
        session = new PdfRenderSession(context);
        index = PdfIndex.entries(pdfPath);
        this.selection = selection;
        setOrientation(VERTICAL);
        setBackgroundColor(theme.surface);
        setPadding(dp(2), dp(2), dp(2), 0);
        setClickable(true); setContentDescription(AppLanguage.string(getContext(), R.string.wc_pdf_navigation));
        tabs = new LinearLayout(context);
        tabs.setOrientation(HORIZONTAL);
        pagesTab = tab(AppLanguage.string(getContext(), R.string.wc_page_tabs));
        chaptersTab = tab(AppLanguage.string(getContext(), R.string.wc_chapter_tabs));
        tabs.addView(pagesTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(chaptersTab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        pagesTab.setOnClickListener(v -> setMode(false));
        chaptersTab.setOnClickListener(v -> setMode(true));
        list = new ListView(context);
        list.setBackgroundColor(theme.surface);
        list.setDivider(new ColorDrawable(theme.border));
        list.setDividerHeight(dp(1));
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(adapter);
        // In chapter mode a row maps to its entry's page. That page is still range-checked, so an
        // entry pointing outside the document does nothing.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position < 0 || position >= adapter.getCount()) return;
            int page = chapters ? index[position].page : position;
            if (page >= 0 && page < count) this.selection.openPage(page);
        });
        // Every scroll callback tries to schedule, but the busy check keeps this from stacking up
        // renders.
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { scheduleThumbnail(); }
            @Override public void onScroll(AbsListView view, int first, int visible, int total) { scheduleThumbnail(); }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        updateTabs();
    }

    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private Button tab(String text) {
        Button b = new Button(getContext()); b.setText(text); b.setAllCaps(false); b.setTextSize(11);
        b.setMinimumWidth(0); b.setMinWidth(0); b.setPadding(dp(2), 0, dp(2), 0);
        b.setMinHeight(dp(48)); b.setMinimumHeight(dp(48)); return b;
    }

    void setOnModeChanged(Runnable callback) { modeChanged = callback; }
    void setPriorityGate(BooleanSupplier gate) { defer = gate; }
    void resumeThumbnails() { scheduleThumbnail(); }

    /**
     * The entry array is cloned, but the entries themselves are shared. With no entries, page mode
     * is forced and the chapter tab is disabled. modeChanged runs even when the mode did not
     * change.
     */
    void attach(File source, int pages, PdfIndex.Entry[] entries, float ratio) {
        generation++;
        firstRatio = ratio;
        file = source;
        count = pages;
        index = entries.clone();
        if (index.length == 0) chapters = false;
        chaptersTab.setEnabled(index.length > 0);
        chaptersTab.setContentDescription(index.length > 0 ? AppLanguage.string(getContext(), R.string.wc_chapter_tabs)
                : AppLanguage.string(getContext(), R.string.wc_no_index));
        // current carries over from before attach, so the highlighted chapter follows the page
        // already being read.
        activeChapter = PdfIndex.active(index, current);
        cache.evictAll();
        failed.clear();
        adapter.notifyDataSetChanged();
        updateTabs();
        if (modeChanged != null) modeChanged.run();
        if (showing) revealCurrent();
    }

    /**
     * Visible rows are rebound in place, so the new colours show without reloading thumbnails.
     */
    void applyTheme(ReaderTheme next) {
        if (next == null) return;
        theme = next;
        setBackgroundColor(theme.surface);
        list.setBackgroundColor(theme.surface);
        list.setDivider(new ColorDrawable(theme.border));
        list.setDividerHeight(dp(1));
        updateTabs();
        updateVisible();
    }

    /**
     * Cached bitmaps were coloured for the previous mode, so they are dropped and generation is
     * bumped. A render started in the old mode is then recycled when it arrives.
     */
    void setNightPages(boolean enabled) {
        if (closed || nightPages == enabled) return;
        nightPages = enabled;
        generation++;
        cache.evictAll();
        failed.clear();
        updateVisible();
        scheduleThumbnail();
    }

    private void updateTabs() {
        PremiumControls.button(pagesTab, theme, !chapters);
        PremiumControls.button(chaptersTab, theme, chapters);
    }

    void setMode(boolean wantsChapters) {
        // Chapter mode is refused only once a file is attached with an empty index. Before attach
        // (file null) the request is kept. Example: wants true, file set, length 0 gives false.
        boolean resolved = wantsChapters && file != null && index.length == 0 ? false : wantsChapters;
        if (chapters != resolved) {
            chapters = resolved;
            adapter.notifyDataSetChanged();
            updateTabs();
            if (modeChanged != null) modeChanged.run();
            // The new mode lists different rows, so the list jumps to the active chapter or
            // current page in that mode.
            int scrollTo = chapters ? activeChapter : current;
            if (scrollTo >= 0 && scrollTo < adapter.getCount()) list.setSelection(scrollTo);
            revealCurrent();
        }
        // Runs even when the mode is unchanged. In chapter mode the call returns at once.
        scheduleThumbnail();
    }

    boolean isChapters() { return chapters; }

    void showPanel(boolean visible) {
        showing = visible;
        setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            revealCurrent();
            scheduleThumbnail();
        }
    }

    /**
     * State is updated even while hidden, so a later showPanel reveals the right row. Rows are
     * rebound only while showing.
     */
    void onPage(int page) {
        current = page;
        activeChapter = PdfIndex.active(index, page);
        if (!showing) return;
        updateVisible(); revealCurrent();
    }
    private void revealCurrent() {
        if (!showing) return;
        int target = chapters ? activeChapter : current;
        // The list moves only when the target is off screen, so tapping a visible row does not
        // scroll it.
        if (target >= 0 && target < adapter.getCount() && (target < list.getFirstVisiblePosition() || target > list.getLastVisiblePosition())) list.setSelection(target);
        // Posted so scheduling reads first and last visible positions after the list has laid out
        // the new selection.
        list.post(this::scheduleThumbnail);
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || width == oldWidth || list == null) return;
        // Below 106dp, scaled by a font scale of at least 1, the tabs stack vertically. At
        // fontScale 1.3 and density 2 that is round(275.6) = 276px, so a 250px-wide panel stacks.
        boolean longTabs = width < dp(106 * Math.max(1f, getResources().getConfiguration().fontScale));
        tabs.setOrientation(longTabs ? VERTICAL : HORIZONTAL);
        for (Button tab : new Button[]{pagesTab, chaptersTab}) {
            tab.setLayoutParams(longTabs ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT) : new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Rows size their thumbnails from the panel width, so they are rebound after this layout
        // pass, once the new width and tab layout apply.
        list.post(() -> {
            if (closed) return;
            updateVisible();
            scheduleThumbnail();
        });
    }
    /**
     * Rebinds only the rows on screen instead of notifying the adapter. Rows whose position is no
     * longer in range are skipped.
     */
    private void updateVisible() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child instanceof Row) {
                Row row = (Row)child;
                if (row.position < adapter.getCount()) row.bind(row.position);
            }
        }
    }

    /**
     * Starts at most one render. It does nothing while one is pending, in chapter mode, before
     * attach, after dispose, or while the gate defers.
     */
    private void scheduleThumbnail() {
        if (closed || !showing || chapters || busy || file == null || count == 0 || list.getChildCount() == 0
                || defer.getAsBoolean()) return;
        int first = Math.max(0, list.getFirstVisiblePosition());
        // getFirstVisiblePosition can be -1 before layout, and last is bounded by the page count,
        // so only real pages are scanned.
        int last = Math.min(count - 1, list.getLastVisiblePosition());
        int target = -1;
        // Picks the lowest visible page still needing work. With pages 4–7 visible, 4 and 5 cached
        // and 6 failed, page 7 is chosen.
        for (int page = first; page <= last; page++) {
            if (cache.get(page) == null && !failed.contains(page)) {
                target = page;
                break;
            }
        }
        if (target < 0) return;
        // Fields are copied into locals so the worker never reads state that the main thread keeps
        // changing.
        final int page = target;
        final int pageCount = count;
        final int gen = generation;
        final File document = file;
        final boolean night = nightPages;
        busy = true;
        // Any exception or OutOfMemoryError recycles the partial bitmap, closes the session and
        // reports null, which marks the page as failed.
        worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                bitmap = session.thumbnail(document, page, pageCount).bitmap;
                if (night) PdfNightPages.apply(bitmap);
            } catch (Exception | OutOfMemoryError e) {
                if (bitmap != null) bitmap.recycle();
                bitmap = null;
                session.close();
            }
            Bitmap result = bitmap;
            ui.post(() -> completeThumbnail(page, gen, result));
        });
    }

    /**
     * busy is cleared first, even for stale results, so the next page can be scheduled. Each
     * completion chains into the next schedule until no visible page needs a render.
     */
    private void completeThumbnail(int page, int gen, Bitmap bitmap) {
        busy = false;
        if (closed || gen != generation) {
            if (bitmap != null) bitmap.recycle();
        } else if (bitmap == null) {
            failed.add(page);
        } else cache.put(page, bitmap);
        if (!closed && showing && !chapters) {
            updateVisible();
            scheduleThumbnail();
        }
    }

    private final class NavigatorAdapter extends BaseAdapter {
        /**
         * Reports zero rows until attach gives a positive page count, even if index entries exist.
         */
        @Override public int getCount() {
            if (count <= 0) return 0;
            return chapters ? index.length : count;
        }
        @Override public Object getItem(int position) { return chapters ? index[position] : position; }
        @Override public long getItemId(int position) { return position; }
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound rather than rebuilt.
            Row row = convertView instanceof Row ? (Row)convertView : new Row();
            row.bind(position); return row;
        }
    }

    private final class Row extends LinearLayout {
        final ImageView picture;
        final TextView label;
        /**
         * Last bound position, read by updateVisible to rebind the row in place.
         */
        int position;

        Row() {
            super(PdfSidebar.this.getContext());
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setPadding(dp(2), dp(3), dp(2), dp(3));
            picture = new ImageView(getContext());
            picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, dp(120)));
            label = new TextView(getContext());
            label.setTextSize(11);
            label.setTextColor(theme.text);
            label.setGravity(Gravity.CENTER);
            label.setPadding(dp(1), dp(2), dp(1), dp(1));
            addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        /**
         * Highlights the active chapter or current page. In chapter mode the picture is hidden and
         * the label shows the entry title with its one-based page.
         */
        void bind(int position) {
            this.position = position;
            boolean selected = chapters ? position == activeChapter : position == current;
            setBackgroundColor(selected ? theme.accent : theme.surface);
            label.setTextColor(selected ? theme.textOnAccent : theme.text);
            label.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            if (chapters) {
                picture.setVisibility(GONE); picture.setImageDrawable(null);
                PdfIndex.Entry entry = index[position];
                label.setGravity(Gravity.START); label.setTextSize(12);
                label.setText(entry.title + "\n" + AppLanguage.string(getContext(), R.string.wc_page_label, entry.page + 1));
            } else {
                picture.setVisibility(VISIBLE); label.setGravity(Gravity.CENTER); label.setTextSize(11);
                Bitmap bitmap = cache.get(position);
                int sidebarWidth = PdfSidebar.this.getWidth();
                int availableWidth = sidebarWidth <= 0 ? dp(128) : sidebarWidth;
                // Uses the loaded bitmap's own aspect ratio when cached, otherwise firstRatio.
                // Width is at least 1 to avoid dividing by zero.
                float ratio = bitmap == null ? firstRatio : bitmap.getHeight() / (float)Math.max(1, bitmap.getWidth());
                // The 8dp removed is the panel's and row's horizontal padding (2dp on each side of
                // each). 44dp and 192dp are passed as bounds.
                int height = PdfIndex.thumbnailHeight(availableWidth - dp(8), ratio, dp(44), dp(192));
                ViewGroup.LayoutParams params = picture.getLayoutParams();
                // Layout params are replaced only when the height changes, sparing a relayout on
                // every rebind.
                if (params.height != height) {
                    params.height = height; picture.setLayoutParams(params);
                }
                if (bitmap == null) picture.setImageDrawable(null); else picture.setImageBitmap(bitmap);
                // An unloaded page shows a placeholder colour instead of an empty transparent box.
                picture.setBackgroundColor(bitmap == null ? theme.surfaceAlt : Color.TRANSPARENT);
                label.setText(AppLanguage.string(getContext(), R.string.wc_page_label, position + 1)
                        + (failed.contains(position) ? " \u00b7 " + AppLanguage.string(getContext(), R.string.wc_preview_failed) : ""));
            }
            // The spoken description adds a current-page marker to the highlighted row.
            setContentDescription(label.getText().toString()
                    + (selected ? ", " + AppLanguage.string(getContext(), R.string.wc_current_page) : ""));
        }
    }

    /**
     * Calling it again does nothing. The session close is queued behind any running render, and
     * shutdown lets both finish. A render that completes later is recycled because closed is set.
     */
    void dispose() {
        if (closed) return;
        closed = true; showing = false;
        worker.execute(() -> {
            try { session.close(); } catch (RuntimeException ignored) { }
        });
        worker.shutdown(); cache.evictAll();
    }
}
