/*
 * Shows a paged document as one vertical list of page images inside a horizontal scroller, so zoom
 * widens the list and the page can be panned sideways. Scrolling and layout events feed
 * schedule(), which asks PdfRenderWindow for one page at a time and renders it on a single worker
 * thread. The result comes back through complete() on the main thread and lands in one of two
 * LruCaches, one for previews and one for full renders. Rows read those caches when bound. A
 * generation counter, bumped whenever width, theme tint, document or visibility changes, makes
 * results from older work get recycled instead of shown. Calls run in the order attach(), then
 * show(), then go(), changeZoom() or hide(), then dispose().
 */
package com.gallavex.worldcalendars;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ContinuousPdfView extends HorizontalScrollView {
    interface Listener { void positionChanged(PdfReadingPosition position); }

    private final PdfRenderSession session; private final Listener listener; private final Adapter adapter = new Adapter();
    private final Handler ui = new Handler(Looper.getMainLooper()); private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final LruCache<Integer, Bitmap> cache, previews; private final int pixelBudget, previewPixels;
    private Runnable onReadable = () -> {}; private Runnable onFirstVisible = () -> {}; private boolean initialVisibleNotified;
    private volatile boolean nightPages, closed; private ReaderTheme theme = ReaderTheme.light(); private final ListView list; private final View endSpace; private int scrollState, width = 1, viewportHeight=1;
    /**
     * generation is volatile because the worker compares its captured copy against it before
     * rendering. jumpSerial lets queued jump callbacks tell whether a newer jump has replaced
     * them. busy keeps the worker to one outstanding render.
     */
    private File file; private int count; private volatile int generation; private boolean active, jumping, busy; private int jumpSerial;
    /**
     * A ratio of 0 means the page has not been measured yet, so rowHeight falls back to
     * defaultRatio. failed marks a failed preview render and fullFailed a failed full render; both
     * are indexed by page and sized in attach().
     */
    private final PdfRenderWindow renderWindow = new PdfRenderWindow(); private float[] ratios=new float[0]; private boolean[] failed=new boolean[0], fullFailed=new boolean[0];
    private float defaultRatio=1.414214f, zoom=1f; private PdfReadingPosition anchor=new PdfReadingPosition(0,0f);

    ContinuousPdfView(Context c, Listener l){super(c); session=new PdfRenderSession(c); listener=l;
        setFillViewport(false); setBackgroundColor(theme.appBg); setHorizontalScrollBarEnabled(true);
        setContentDescription(AppLanguage.string(getContext(), R.string.wc_continuous_gestures));
        // Bitmap memory: an eighth of the app's memory class, kept between 4 and 24 MiB.
        var am=(ActivityManager)c.getSystemService(Context.ACTIVITY_SERVICE); int mb=am==null?128:am.getMemoryClass();
        // Worked example with a memory class of 128: budget is 16 MiB, pixelBudget is
        // min(4,000,000, 16,777,216/6) = 2,796,202, previewBudget is 4 MiB, previewPixels is
        // 300,000, and the full-render cache in the next line receives the remaining 12 MiB.
        long budget=Math.min(24L<<20, Math.max(4L<<20, (long)mb<<20>>3)); pixelBudget=Math.min(4_000_000, (int)Math.max(250_000, budget/6)); int previewBudget=Math.min(4<<20,Math.max(1<<20,(int)(budget/4))); previewPixels=Math.min(300_000,previewBudget/4);
        cache=new LruCache<>((int)budget-previewBudget){@Override protected int sizeOf(Integer k, Bitmap v){return v.getByteCount();}};
        previews=new LruCache<>(previewBudget){@Override protected int sizeOf(Integer k, Bitmap v){return v.getByteCount();}};
        list=new ListView(c); list.setBackgroundColor(theme.appBg); list.setDivider(null); list.setDividerHeight(0); list.setCacheColorHint(Color.TRANSPARENT); list.setItemsCanFocus(false); list.setVerticalScrollBarEnabled(true); list.setFastScrollEnabled(false); list.setPadding(0,0,0,0); list.setClipToPadding(true); endSpace=new View(c); endSpace.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,1)); endSpace.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); list.addFooterView(endSpace, null, false); list.setAdapter(adapter); addView(list, new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
        // Both scroll callbacks refresh the reported position and try to schedule more rendering;
        // the scroll state they record decides whether schedule() treats the list as settled.
        list.setOnScrollListener(new AbsListView.OnScrollListener(){@Override public void onScrollStateChanged(AbsListView v,int s){scrollState=s;updatePosition();schedule();} @Override public void onScroll(AbsListView v,int f,int vc,int t){updatePosition();schedule();}});
        // Only real size changes while active trigger a resize, and the resize is posted so it
        // runs after the current layout pass.
        addOnLayoutChangeListener((v,l0,t,r,b,ol,ot,orr,ob)->{if(active&&((r-l0)!=(orr-ol)||(b-t)!=(ob-ot)))post(this::resize);}); setVisibility(GONE);
    }
    private int dp(float v){return Math.max(1,Math.round(v*getResources().getDisplayMetrics().density));}
    /**
     * The child is always measured at exactly the zoomed width rather than the parent's width,
     * which is what lets the horizontal scroller pan across a zoomed page.
     */
    @Override protected void measureChild(View child,int parentWidthMeasureSpec,int parentHeightMeasureSpec){child.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),getChildMeasureSpec(parentHeightMeasureSpec,getPaddingTop()+getPaddingBottom(),child.getLayoutParams().height));}
    @Override protected void measureChildWithMargins(View child,int parentWidthMeasureSpec,int widthUsed,int parentHeightMeasureSpec,int heightUsed){var margins=(MarginLayoutParams)child.getLayoutParams();child.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),getChildMeasureSpec(parentHeightMeasureSpec,getPaddingTop()+getPaddingBottom()+margins.topMargin+margins.bottomMargin+heightUsed,margins.height));}

    void applyTheme(ReaderTheme value){if(value==null)return;theme=value;setBackgroundColor(theme.appBg);list.setBackgroundColor(theme.appBg);endSpace.setBackgroundColor(theme.appBg);for(int i=0;i<list.getChildCount();i++){var v=list.getChildAt(i);if(v instanceof Row&&((Row)v).page>=0)((Row)v).bind(((Row)v).page);}invalidate();}
    /**
     * The position is captured before generation changes, because jump() needs it afterwards.
     * Every cached bitmap is dropped since the night tint is applied to the pixels on the worker,
     * so existing bitmaps carry the old tint.
     */
    void setNightPages(boolean value){if(closed||nightPages==value)return;var current=active&&count>0?position():anchor;nightPages=value;generation++;jumpSerial++;renderWindow.reset();clearVisible();cache.evictAll();previews.evictAll();Arrays.fill(failed,false);Arrays.fill(fullFailed,false);if(active&&count>0){adapter.notifyDataSetChanged();jump(current);}}
    /**
     * Everything tied to the previous document is invalidated before the per-page arrays are
     * reallocated for the new page count. A first-page ratio that is non-finite or not positive is
     * replaced by the built-in default.
     */
    void attach(File value,int pages,float firstPageRatio){if(closed||pages<=0)throw new IllegalArgumentException(AppLanguage.string(getContext(), R.string.wc_invalid_document));generation++;renderWindow.reset();cache.evictAll();previews.evictAll();clearVisible();file=value;count=pages;defaultRatio=Float.isFinite(firstPageRatio)&&firstPageRatio>0?firstPageRatio:1.414214f;ratios=new float[count];failed=new boolean[count];fullFailed=new boolean[count];anchor=new PdfReadingPosition(0,0);adapter.notifyDataSetChanged();}
    /**
     * The fraction is how much of the first visible row has scrolled above the top. A child with
     * top -300 and height 1200 gives 0.25. While hidden or mid-jump, the stored anchor is returned
     * instead.
     */
    PdfReadingPosition position(){if(!active||jumping||list.getChildCount()==0||count==0)return anchor.clamp(count);int page=Math.min(count-1,Math.max(0,list.getFirstVisiblePosition()));View child=list.getChildAt(0);return new PdfReadingPosition(page,(float)Math.max(0,-child.getTop())/Math.max(1,child.getHeight())).clamp(count);}
    /**
     * jumping is set before resize() so the scroll events it causes do not overwrite the target.
     * resize() runs again after layout because getWidth() may still be 0 on the first call.
     */
    void show(PdfReadingPosition position,float requestedZoom){if(closed||count==0)return;initialVisibleNotified=false;active=true;scrollState=AbsListView.OnScrollListener.SCROLL_STATE_IDLE;setVisibility(VISIBLE);PdfReadingPosition target=anchor=position.clamp(count);jumping=true;zoom=PdfReadingPosition.zoom(requestedZoom);resize();jump(target);post(this::resize);}
    void hide(){if(!active)return;anchor=position();active=false;jumping=false;jumpSerial++;generation++;renderWindow.reset();setVisibility(GONE);clearVisible();cache.evictAll();previews.evictAll();list.setAdapter(adapter);}    void go(PdfReadingPosition position){if(active)jump(position.clamp(count));}
    /**
     * The position is read before the zoom changes, so the same page and fraction are restored
     * after rows take their new heights.
     */
    void changeZoom(float requestedZoom){if(!active)return;var p=position();zoom=PdfReadingPosition.zoom(requestedZoom);resize();jump(p);}
    /**
     * The extra 8 dp matches the bottom padding that each Row uses as a gap between pages.
     */
    private int rowHeight(int page){float ratio=ratios[page]>0?ratios[page]:defaultRatio;return Math.max(dp(72), PdfReadingPosition.displayHeight(width, ratio)) + dp(8);}
    /**
     * The footer fills the part of the viewport left below the last page, so that page can be
     * scrolled to the top. A viewport of 2000 with a last row of 1500 gives a 500 footer.
     */
    private void updateFooter(){if(count<=0)return;int footer=Math.max(1,viewportHeight-rowHeight(count-1));if(endSpace.getLayoutParams().height!=footer)endSpace.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,footer));}
    /**
     * Before layout, the screen width is used, then scaled by zoom.
     */
    private void resize(){if(!active||closed||count==0)return;int visible=getWidth();if(visible<=0)visible=Math.max(1,getResources().getDisplayMetrics().widthPixels);visible=PdfReadingPosition.displayWidth(visible,zoom);
        // A height of 1 means the view has not been laid out yet, so the previous viewport height
        // is kept.
        int height=Math.max(1,getHeight());if(height==1)height=viewportHeight;
        if(visible==width&&height==viewportHeight)return;PdfReadingPosition current=position();boolean widthChanged=visible!=width;width=visible;viewportHeight=height;
        // A new width invalidates full renders and failure flags, but previews stay cached because
        // rows scale them to fit. The list gets the new width as its layout size, and the
        // horizontal scroll returns to the left edge.
        if(widthChanged){generation++;renderWindow.reset();cache.evictAll();Arrays.fill(failed,false);Arrays.fill(fullFailed,false);clearVisible();list.setLayoutParams(new FrameLayout.LayoutParams(width,LayoutParams.MATCH_PARENT));adapter.notifyDataSetChanged();scrollTo(0,0);}    updateFooter();    jump(current);}
    /**
     * The target row is placed with its top pulled up by the fraction offset. jumping is cleared
     * only after two animation frames, once the list has laid out the new rows, and a callback is
     * dropped if a later jump has incremented jumpSerial.
     */
    private void jump(PdfReadingPosition position){if(!active||count==0)return;anchor=position.clamp(count);jumping=true;renderWindow.reset();int serial=++jumpSerial;PdfReadingPosition target=anchor;list.smoothScrollBy(0,0);list.setSelectionFromTop(target.page,-PdfReadingPosition.offset(rowHeight(target.page),target.fraction));list.postOnAnimation(()->{if(closed||!active||serial!=jumpSerial)return;list.postOnAnimation(()->{if(closed||!active||serial!=jumpSerial)return;jumping=false;updatePosition();schedule();});});}
    private void updatePosition(){if(closed||!active||jumping||list.getChildCount()==0)return;anchor=position();listener.positionChanged(anchor);}
    private void clearVisible(){for(int i=0;i<list.getChildCount();i++){var v=list.getChildAt(i);if(v instanceof Row)((Row)v).clear();}}
    void setOnReadable(Runnable value){onReadable=value;}
    void setOnFirstVisible(Runnable value){onFirstVisible=value;}
    /**
     * Fires onFirstVisible once per show(). It needs a row from the current generation that
     * overlaps the list and shows at least a preview, or whose preview has failed.
     */
    private void notifyFirstVisible(){if(initialVisibleNotified||closed||!active||jumping)return;for(int i=0;i<list.getChildCount();i++){var v=list.getChildAt(i);if(v instanceof Row){Row row=(Row)v;if(row.page>=0&&row.page<count&&row.boundGeneration==generation&&row.getBottom()>0&&row.getTop()<list.getHeight()&&(row.has(1)||failed[row.page])){initialVisibleNotified=true;onFirstVisible.run();return;}}}}
    /**
     * Returns true while the reader is still busy: during a jump, while scrolling, or while any
     * visible page lacks a preview or a failure mark.
     */
    boolean prioritizeDocument(){if(!active)return false;if(jumping||scrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE||list.getChildCount()==0)return true;int first=Math.max(0,list.getFirstVisiblePosition()),last=Math.min(count-1,list.getLastVisiblePosition());for(int page=first;page<=last;page++)if(!previewReady(page))return true;return false;}
    private boolean previewReady(int page){return failed[page]||cache.get(page)!=null||previews.get(page)!=null||displayed(page,1);}
    private boolean fullReady(int page){return failed[page]||fullFailed[page]||cache.get(page)!=null||displayed(page,2);}
    /**
     * When the render window has nothing left to request, onReadable runs only if the visible
     * pages are ready. Otherwise rendering waits for the next scroll or bind event.
     */
    private void schedule(){if(closed||!active||jumping||busy||file==null||list.getChildCount()==0)return;notifyFirstVisible();boolean settled=scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE;PdfRenderWindow.Request request=renderWindow.progressive(list.getFirstVisiblePosition(),list.getLastVisiblePosition(),count,settled,this::previewReady,this::fullReady);if(request==null){if(prioritizeDocument())return;onReadable.run();return;}
        // Everything the worker needs is copied first, because width, count and file can change on
        // the main thread. A preview whose bitmap already matches the full display size is marked
        // stored and goes into the full cache. Any failure recycles the bitmap and closes the
        // session, and a null result reports the failure to complete().
        busy=true;int page=request.page,g=generation,targetWidth=width,pages=count;File target=file;worker.execute(()->{PdfRenderSession.Raster raster=null;Bitmap bitmap=null;float ratio=0;boolean ok=true;try{if(!closed&&g==generation){raster=session.raster(target,page,request.preview?Math.min(targetWidth,540):targetWidth,request.preview?previewPixels:pixelBudget,pages);bitmap=raster.bitmap;ratio=PdfReadingPosition.ratio(raster.pageWidth,raster.pageHeight);int[]displaySize=PdfReadingPosition.raster(raster.pageWidth,raster.pageHeight,targetWidth,pixelBudget);ok=!request.preview||(bitmap.getWidth()==displaySize[0]&&bitmap.getHeight()==displaySize[1]);if(nightPages)PdfNightPages.apply(bitmap);}}catch(Exception|OutOfMemoryError e){ok=false;if(bitmap!=null)bitmap.recycle();bitmap=null;try{session.close();}catch(RuntimeException ignored){}}final Bitmap result=bitmap;final boolean stored=ok;final float ratioFinal=ratio;ui.post(()->complete(page,g,ratioFinal,result,stored,request.preview));});}
    /**
     * Quality 1 is a preview and 2 is a full render. Only rows bound in the current generation
     * count.
     */
    private boolean displayed(int page,int quality){for(int i=0;i<list.getChildCount();i++){var v=list.getChildAt(i);if(v instanceof Row&&((Row)v).page==page&&((Row)v).boundGeneration==generation&&((Row)v).has(quality))return true;}return false;}
    /**
     * Results from an older generation or after hiding are recycled and scheduling resumes. The
     * position and old height are captured before the new ratio can change this page's height.
     */
    private void complete(int page,int g,float ratio,Bitmap result,boolean ok,boolean preview){busy=false;if(closed||!active||g!=generation){if(result!=null)result.recycle();schedule();return;}    PdfReadingPosition current=position();int oldHeight=rowHeight(page);if(ratio>0)ratios[page]=ratio;
        // If the page the reader is partway through changes height, the view jumps back to the
        // same page and fraction. Otherwise the next render is posted.
        if(result==null){if(preview)failed[page]=true;else fullFailed[page]=true;}else(ok?cache:previews).put(page,result);boolean heightChanged=oldHeight!=rowHeight(page);updateFooter();    for(int i=0;i<list.getChildCount();i++){var v=list.getChildAt(i);if(v instanceof Row&&((Row)v).page==page)((Row)v).bind(page);}if(heightChanged&&page==current.page&&current.fraction>0)jump(current);else list.post(this::schedule);notifyFirstVisible();}
    /**
     * Closing the session is queued on the worker so it runs after any render already in progress,
     * then the executor stops taking tasks.
     */
    void dispose(){if(closed)return;closed=true;active=false;generation++;jumpSerial++;worker.execute(()->{try{session.close();}catch(RuntimeException ignored){}});worker.shutdown();cache.evictAll();previews.evictAll();clearVisible();}

    private final class Adapter extends BaseAdapter{@Override public int getCount(){return count;}@Override public Object getItem(int position){return position;}@Override public long getItemId(int position){return position;}@Override public boolean hasStableIds(){return true;}
        /**
         * Every bind posts a schedule() call, so rows that newly scroll into view start rendering.
         */
        @Override public View getView(int position,View convert,ViewGroup parent){Row row=convert instanceof Row?(Row)convert:new Row();row.bind(position);list.post(ContinuousPdfView.this::schedule);return row;}}
    private final class Row extends FrameLayout{final ImageView picture;final TextView label;int page=-1;int boundGeneration=-1;int quality=0;Bitmap actual;
        Row(){super(ContinuousPdfView.this.getContext());setPadding(0,0,0,dp(8));picture=new ImageView(getContext());picture.setScaleType(ImageView.ScaleType.FIT_CENTER);picture.setBackgroundColor(Color.WHITE);picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);addView(picture,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));label=new TextView(getContext());label.setGravity(Gravity.CENTER);label.setTextColor(theme.text);label.setTextSize(13f);addView(label,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));}
        void clear(){actual=null;quality=0;picture.setImageDrawable(null);}
        /**
         * A recycled bitmap counts as no image, so a row never reports content it cannot draw.
         */
        boolean has(int required){return quality>=required&&actual!=null&&!actual.isRecycled();}
        /**
         * Rebinding the same page in the same generation keeps the current image. A full render
         * always wins. A preview is used only if the row is not already showing a full render that
         * has since left the cache. A row left with no usable image is cleared.
         */
        void bind(int value){boolean sameContent=page==value&&boundGeneration==generation;page=value;boundGeneration=generation;if(!sameContent)clear();int height=rowHeight(value);if(getLayoutParams()==null||getLayoutParams().height!=height)setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,height));Bitmap full=cache.get(value);Bitmap preview=previews.get(value);if(full!=null){if(full!=actual)picture.setImageBitmap(full);actual=full;quality=2;}else if(preview!=null&&!has(2)){if(preview!=actual)picture.setImageBitmap(preview);actual=preview;quality=1;}if(!has(1))clear();
            // The label shows only while there is no image. Tapping a failed page clears both
            // failure flags and renders it again.
            picture.setBackgroundColor(nightPages?PdfNightPalette.PAPER:Color.WHITE);label.setTextColor(nightPages?PdfNightPalette.INK:Color.BLACK);label.setText(AppLanguage.string(getContext(), R.string.wc_page_label, page+1) + " · " + (failed[value]?AppLanguage.string(getContext(), R.string.wc_tap_retry):AppLanguage.string(getContext(), R.string.wc_loading)));label.setVisibility(has(1)?GONE:VISIBLE);setContentDescription(AppLanguage.string(getContext(), R.string.wc_spoken_page,page+1,count)+(failed[value]?", "+AppLanguage.string(getContext(), R.string.wc_spoken_failed):fullFailed[value]?", "+AppLanguage.string(getContext(), R.string.wc_spoken_preview):""));setOnClickListener(failed[value]||fullFailed[value]?v->{failed[value]=false;fullFailed[value]=false;bind(value);schedule();}:null);setClickable(failed[value]||fullFailed[value]);}}
}
