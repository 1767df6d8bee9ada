/*
 * Shows a full-screen artwork overlay that fades in, starts the calendar behind it, and fades away
 * once the calendar reports content ready. The first draw schedules the entrance, after a short
 * wait for the Android 12 system splash when animators are on, and later draws drive the fade-in
 * by hand. Leaving needs a finished fade, a started calendar, ready content and 1.4 s since the
 * entrance began; whichever comes last triggers maybeExit. finish() runs onFinished at most once,
 * while cancel(), also reached by detaching, stops pending work without running it.
 */
package com.gallavex.worldcalendars;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Renders, animates, and then dismisses the first in-app launch overlay. */
final class CalendarSplash extends FrameLayout {
    private static final long ENTER_MS = 640;
    private static final long HOLD_FROM_START_MS = 1_400;
    private static final long EXIT_MS = 1_100;
    /**
     * Caps what one frame adds to the fade, so a 100 ms stall advances it by only 24 ms instead of
     * skipping ahead.
     */
    private static final long MAX_FRAME_MS = 24;
    private static final long HANDOFF_FALLBACK_MS = 160;

    private final Runnable onStartCalendar;
    private final Runnable onFinished;
    private final FrameLayout artwork;
    /**
     * Posted callbacks are kept in fields so that removeCallbacks finds the same instances.
     */
    private final Runnable load = this::startCalendarOnce;
    private final Runnable enter = this::beginEntrance;
    private final Runnable exitWhenReady = this::maybeExit;
    private boolean drewFirstFrame;
    private boolean calendarStarted;
    private boolean contentReady;
    private boolean entered;
    private boolean exiting;
    private boolean closed;
    private boolean systemGone;
    /**
     * -1 until beginEntrance runs; also the base for the minimum hold.
     */
    private long startedAt = -1;
    /**
     * Fade progress in animation time, with frame deltas divided by the duration scale, so a scale
     * of 2 stretches the 640 ms fade to 1280 ms.
     */
    private float entranceMs;
    private long previousFrame;

    CalendarSplash(Context context, Runnable onStartCalendar,
                   Runnable onFinished) {
        super(context);
        this.onStartCalendar = onStartCalendar;
        this.onFinished = onFinished;
        setBackgroundResource(R.color.wine);
        // Clickable so that touches stop at the overlay instead of reaching the calendar beneath
        // it.
        setClickable(true);
        setFocusable(true);

        artwork = new FrameLayout(context);
        artwork.setAlpha(0f);
        addView(artwork, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView artView = new ImageView(context);
        artView.setImageResource(R.drawable.splash_exploration);
        artView.setScaleType(ImageView.ScaleType.FIT_XY);
        artView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        artwork.addView(artView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout lockup = new LinearLayout(context);
        lockup.setOrientation(LinearLayout.VERTICAL);
        lockup.setGravity(Gravity.CENTER);
        lockup.setPadding(dp(16), 0, dp(16), 0);

        ImageView logo = new ImageView(context);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Keep PNG decoding before, not on, the first reveal frame.
        Drawable preparedArtwork = artView.getDrawable();
        if (preparedArtwork instanceof BitmapDrawable) {
            ((BitmapDrawable) preparedArtwork)
                    .getBitmap().prepareToDraw();
        }
        Drawable preparedLogo = logo.getDrawable();
        if (preparedLogo instanceof BitmapDrawable) {
            ((BitmapDrawable) preparedLogo)
                    .getBitmap().prepareToDraw();
        }
        int logoSize = dp(180);
        lockup.addView(logo, new LinearLayout.LayoutParams(logoSize, logoSize));

        TextView title = new TextView(context);
        title.setText("S.J.G.S.M. World Calendars");
        title.setTextColor(0xfff4dfb6);
        title.setTextSize(16);
        title.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(14);
        lockup.addView(title, titleParams);

        artwork.addView(lockup, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    // Fades the artwork in frame by frame, then starts the calendar and
    // checks whether the overlay may leave.
    @Override protected void dispatchDraw(Canvas canvas) {
        // The fade runs only between beginEntrance and full opacity.
        boolean animating = !closed && startedAt >= 0 && !entered;
        if (animating) {
            long now = SystemClock.uptimeMillis();
            float scale = ValueAnimator.getDurationScale();
            // With animations off, the artwork appears at once.
            if (!ValueAnimator.areAnimatorsEnabled() || scale <= 0f) {
                artwork.setAlpha(1f);
                entered = true;
            } else {
                long delta = Math.min(now - previousFrame, MAX_FRAME_MS);
                entranceMs += delta / scale;
                float t = Math.min(1f, entranceMs / ENTER_MS);
                // Smoothstep easing: t of 0.25 gives about 0.156, and t of 0.5 gives 0.5.
                float eased = t * t * (3f - 2f * t);
                artwork.setAlpha(eased);
                entered = t >= 1f;
            }
            previousFrame = now;
        }
        super.dispatchDraw(canvas);
        if (!closed && animating) {
            if (entered) {
                // Starting the calendar is posted to the next frame rather than run inside draw.
                postOnAnimation(load);
                maybeExit();
            } else {
                postInvalidateOnAnimation();
            }
        }
        // The entrance is scheduled once, and only after the first frame has drawn.
        if (!closed && !drewFirstFrame) {
            drewFirstFrame = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !systemGone
                    && ValueAnimator.areAnimatorsEnabled()) {
                // Wait briefly for the system splash; systemWindowGone() starts earlier.
                postDelayed(enter, HANDOFF_FALLBACK_MS);
            } else {
                postOnAnimation(enter);
            }
        }
    }

    /**
     * True from the first fade frame with alpha above zero until the overlay closes.
     */
    boolean revealVisible() { return !closed && artwork.getAlpha() > 0f; }

    /**
     * Cuts the fallback wait short: an entrance that is still pending moves to the next frame.
     */
    void systemWindowGone() {
        systemGone = true;
        if (drewFirstFrame && startedAt < 0 && !closed) {
            removeCallbacks(enter);
            postOnAnimation(enter);
        }
    }

    private void beginEntrance() {
        if (closed || startedAt >= 0) return;
        previousFrame = startedAt = SystemClock.uptimeMillis();
        invalidate();
    }

    private void startCalendarOnce() {
        if (closed || calendarStarted) return;
        calendarStarted = true;
        onStartCalendar.run();
        maybeExit();
    }

    /**
     * Skips the fade and the hold, starting the calendar if needed and removing the overlay at
     * once.
     */
    void openImmediately() {
        if (closed) return;
        startCalendarOnce();
        finish();
    }

    void contentReady() {
        contentReady = true;
        maybeExit();
    }

    private void maybeExit() {
        if (closed || exiting || !entered || !calendarStarted || !contentReady) return;
        // With animators off there is no hold and no fade-out.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            finish();
            return;
        }
        // For example, with a start at 1000 and a check at 2100, the hold ends at 2400, so exit is
        // retried in 300 ms; the older post is removed first so only one stays pending.
        long minimumVisibleAt = startedAt + HOLD_FROM_START_MS;
        long remaining = minimumVisibleAt - SystemClock.uptimeMillis();
        if (remaining > 0) {
            removeCallbacks(exitWhenReady);
            postDelayed(exitWhenReady, remaining);
            return;
        }
        exiting = true;
        animate().alpha(0f).setDuration(EXIT_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(this::finish)
                .start();
    }

    private void finish() {
        if (closed) return;
        closed = true;
        ViewParent parent = getParent();
        // Removing an attached overlay also runs onDetachedFromWindow, whose cancel() finds closed
        // already set.
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(this);
        onFinished.run();
    }

    /**
     * Marks the overlay closed without removing it or running onFinished. Cancelling the animator
     * also drops a running fade-out, whose end action then never calls finish().
     */
    void cancel() {
        closed = true;
        removeCallbacks(enter);
        removeCallbacks(exitWhenReady);
        removeCallbacks(load);
        animate().cancel();
    }

    @Override protected void onDetachedFromWindow() {
        cancel();
        super.onDetachedFromWindow();
    }
}
