/*
 * Paints Android buttons and text fields with state-aware drawables instead of the platform
 * styling, and supplies a shared text colour list so text and glyphs follow the same enabled and
 * selected states. The static entry points install a Face background only when the view has none
 * or its candle flag or segment index no longer matches, and keep the existing instance otherwise.
 * Face turns view state and bounds into a stacked base, ledge, rim and face. Glyph strokes small
 * icons on a 16-unit grid, and attachToolbarGlyph shows one only when the button is wide enough
 * for both text and icon.
 */
package com.gallavex.worldcalendars;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Custom drawn backgrounds, glyphs and text colours for the native buttons and text fields. */
final class PremiumControls {
    static final int LIGHT_TRAY = 0xffd0bd9b, CANDLE_TRAY = 0xff38261f;
    static final int[] LIGHT_NORMAL = {0xfffffcf1, 0xffffefd1, 0xfff4d59b, 0xffdcb77a};
    static final int[] CANDLE_NORMAL = {0xfffff4d9, 0xfff7dfb4, 0xffe6c28a, 0xffc9a16c};
    static final int[] ACTIVE = {0xffa43e58, 0xff82213e, 0xff68132c, 0xff410b20};
    static final int[] DISABLED = {0xffdfd5c3, 0xffd4cb70, 0xffc6b59b, 0xffb3a28b};
    static final int[] TOOLBAR_ACTIVE = {0xff713047, 0xff552039, 0xff43182c, 0xff311322};
    static final int NORMAL_TEXT = 0xff422416, ACTIVE_TEXT = 0xfffff5e3, DISABLED_TEXT = 0xff65513e;
    /**
     * Order matters because a ColorStateList uses the first matching row: a disabled button that
     * is also selected gets DISABLED_TEXT, and the empty set is the fallback for every other
     * state.
     */
    private static final int[][] STATES = {{-android.R.attr.state_enabled}, {android.R.attr.state_selected}, new int[0]};
    private static final int[] COLORS = {DISABLED_TEXT, ACTIVE_TEXT, NORMAL_TEXT};
    private static final ColorStateList TEXT = new ColorStateList(STATES, COLORS);
    private PremiumControls() {}
    private static float density(View view) { return view.getResources().getDisplayMetrics().density; }
    /**
     * Setting a background can replace the view's padding with the drawable's own, so the padding
     * is read first and written back afterwards.
     */
    static void tray(View view, ReaderTheme theme) {
        GeographicToolbar toolbar = new GeographicToolbar(view.getContext(), theme.candle);
        int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackground(toolbar);
        view.setPadding(left, top, right, bottom);
    }
    private static final class Face extends Drawable {
        final float density; final boolean candle, field; private final Path rounded = new Path(); private final float[] corners = new float[8];
        /**
         * -1 marks a standalone control with all four corners rounded; 0 to 3 are toolbar segments
         * that differ in which edges are inset and rounded.
         */
        final int part;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF base = new RectF(), rim = new RectF(), inner = new RectF(), ledge = new RectF();
        /**
         * faceShader doubles as a flag: it is null while the bounds are too small to draw, and
         * draw skips everything in that case.
         */
        private ColorFilter filter; private boolean enabled = true, selected, pressed; private int alpha = 255; private Shader faceShader, rimShader; private float radius;
        Face(float density, boolean candle, boolean field, int part) { this.density = density; this.candle = candle; this.field = field; this.part = part; }
        Face(float density, boolean candle, boolean field) { this(density, candle, field, -1); }
        /**
         * Only enabled, selected and pressed affect the picture, so the shaders are rebuilt and a
         * redraw requested only when one of those flags changes.
         */
        @Override protected boolean onStateChange(int[] states) {
            boolean nextEnabled = false, nextSelected = false, nextPressed = false;
            for (int state: states) { if (state == android.R.attr.state_enabled) nextEnabled = true; if (state == android.R.attr.state_selected) nextSelected = true; if (state == android.R.attr.state_pressed) nextPressed = true; }
            if (nextEnabled == enabled && nextSelected == selected && nextPressed == pressed) return false;
            enabled = nextEnabled; selected = nextSelected; pressed = nextPressed; rebuild(); invalidateSelf(); return true;
        }
        @Override protected void onBoundsChange(Rect bounds) { super.onBoundsChange(bounds); rebuild(); }
        private void rebuild() {
            Rect b = getBounds(); if (b.width() < 4f * density || b.height() < 5f * density) { faceShader = null; return; }
            // While pressed, rim and face shift down by this amount and the base stays put, so the
            // raised face visibly sinks toward its ledge.
            float drop = pressed && enabled ? 1.4f * density : 0f;
            base.set(b.left + .5f * density, b.top + 2.8f * density, b.right - .5f * density, b.bottom - .3f * density);
            ledge.set(base.left, base.top, base.right, base.bottom - .8f * density);
            rim.set(b.left + .5f * density, b.top + .5f * density + drop, b.right - .5f * density, b.bottom - 3.1f * density + drop);
            inner.set(rim.left + 1.6f * density, rim.top + 1.6f * density, rim.right - 1.6f * density, rim.bottom - 1.6f * density);
            // Segment 1 is flush on its right edge, segment 3 on its left, segment 2 on both and
            // segment 0 on neither; flush edges get no half-dp inset and a thinner inner border so
            // neighbouring segments butt together.
            if (part >= 0) {
                float left = part == 2 || part == 3 ? 0f : .5f * density, right = part == 1 || part == 2 ? 0f : .5f * density;
                base.set(b.left + left, b.top + 2.2f * density, b.right - right, b.bottom - .3f * density);
                ledge.set(base.left, base.top, base.right, base.bottom - .6f * density);
                rim.set(b.left + left, b.top + .5f * density + drop, b.right - right, b.bottom - 2.4f * density + drop);
                inner.set(rim.left + (left == 0 ? .45f : 1.2f) * density, rim.top + 1.2f * density, rim.right - (right == 0 ? .45f : 1.2f) * density, rim.bottom - 1.2f * density);
            }
            // Caps the corner radius at half the rim height so the shape never over-rounds; for
            // example, at density 2 and 40 px tall bounds the rim is 32.8 px, so the radius is
            // min(26, 16.4) = 16.4.
            radius = Math.min((part >= 0 ? 6.5f : 13f) * density, rim.height() / 2f);
            // Disabled wins first; fields and unselected buttons use the theme's normal ramp, and
            // only selected non-field controls get the dark active ramp, the toolbar variant for
            // any segment index.
            int[] colors = !enabled ? DISABLED : field || !selected ? candle ? CANDLE_NORMAL : LIGHT_NORMAL : part >= 0 ? TOOLBAR_ACTIVE : ACTIVE;
            // Math.max keeps the gradient at least one pixel tall so a collapsed rect still yields
            // a valid shader.
            faceShader = new LinearGradient(0, inner.top, 0, Math.max(inner.top + 1f, inner.bottom), colors, new float[] {0f, .26f, .76f, 1f}, Shader.TileMode.CLAMP);
            rimShader = new LinearGradient(0, rim.top, 0, Math.max(rim.top + 1f, rim.bottom), enabled ? new int[] {0xffffedb2, 0xffd2a554, 0xff8a5726, 0xffd0a151} : new int[] {0xffd3c4a8, 0xffa38c68}, null, Shader.TileMode.CLAMP);
        }
        /**
         * Scales the colour's own alpha by the drawable alpha: a 0x99 highlight at alpha 128
         * becomes round(153 × 128 / 255) = 77.
         */
        private void color(int value) { paint.setShader(null); paint.setColor(value); paint.setAlpha(Math.round((value >>> 24) * alpha / 255f)); paint.setColorFilter(filter); paint.setStyle(Paint.Style.FILL); }
        private void shader(Shader value) { paint.setColor(0xffffffff); paint.setAlpha(alpha); paint.setShader(value); paint.setColorFilter(filter); paint.setStyle(Paint.Style.FILL); }
        private void round(Canvas canvas, RectF rect, float cornerRadius) {
            // Standalone controls and segment 0 round all corners; other segments build a path
            // whose per-corner radii round only the left pair (segment 1), only the right pair
            // (segment 3) or neither (segment 2).
            if (part <= 0) { canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint); return; }
            float left = part == 1 ? cornerRadius : 0f, right = part == 3 ? cornerRadius : 0f;
            corners[0] = corners[1] = corners[6] = corners[7] = left; corners[2] = corners[3] = corners[4] = corners[5] = right;
            rounded.reset(); rounded.addRoundRect(rect, corners, Path.Direction.CW); canvas.drawPath(rounded, paint);
        }
        @Override public void draw(Canvas canvas) { if (faceShader == null) return;
            // Layers go back to front: dark base, ledge, gradient rim, then the face inset inside
            // it, with a thin highlight stroke drawn last.
            color(candle ? 0xff160d09 : 0xff8e7654); round(canvas, base, radius);
            color(candle ? 0xff70491e : 0xffab7e3e); round(canvas, ledge, radius);
            shader(rimShader); round(canvas, rim, radius);
            shader(faceShader); round(canvas, inner, Math.max(1f, radius - 1.6f * density));
            color(enabled ? selected && !field ? 0x99ffdfab : 0xc9ffffff : 0x60ffffff); paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(.8f * density); paint.setStrokeCap(Paint.Cap.ROUND);
            // The highlight stops short of both ends by min(7 dp, a fifth of the face width); at
            // density 2 on a 100 px face that is min(14, 20) = 14 px.
            float inset = Math.min(7f * density, inner.width() / 5f); canvas.drawLine(inner.left + inset, inner.top + .8f * density, inner.right - inset, inner.top + .8f * density, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public boolean isStateful() { return true; }
        @Override public int getIntrinsicWidth() { return -1; }
        @Override public int getIntrinsicHeight() { return -1; }
    }
    static void button(Button view, ReaderTheme theme, boolean selected) {
        // The face is recreated only when missing or built for the other theme, so an existing
        // drawable keeps its state across repeated styling calls.
        if (!(view.getBackground() instanceof Face) || ((Face) view.getBackground()).candle != theme.candle) {
            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            // Clearing the tint list prevents a theme tint from recolouring the drawn face.
            view.setBackgroundTintList(null);
            view.setBackground(new Face(density(view), theme.candle, false));
            view.setPadding(left, top, right, bottom);
        }
        // Removing the state list animator and elevation drops the platform press lift and shadow,
        // leaving the drawn drop as the only press cue.
        view.setStateListAnimator(null); view.setElevation(0f); view.setAlpha(1f);
        view.setSelected(selected); view.setTextColor(TEXT); view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
    static void input(EditText view, ReaderTheme theme) {
        if (!(view.getBackground() instanceof Face) || ((Face) view.getBackground()).candle != theme.candle) {
            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackgroundTintList(null);
            view.setBackground(new Face(density(view), theme.candle, true));
            view.setPadding(left, top, right, bottom);
        }
        view.setTextColor(TEXT); view.setHintTextColor(DISABLED_TEXT); view.setAlpha(1f);
    }
    static void toolbarButton(Button view, ReaderTheme theme, boolean selected, int part) {
        // Segment index is also compared here, because the same button can be restyled into a
        // different toolbar position.
        if (!(view.getBackground() instanceof Face) || ((Face) view.getBackground()).candle != theme.candle || ((Face) view.getBackground()).part != part) {
            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackgroundTintList(null);
            view.setBackground(new Face(density(view), theme.candle, false, part));
            view.setPadding(left, top, right, bottom);
        }
        view.setStateListAnimator(null); view.setElevation(0f); view.setAlpha(1f);
        view.setSelected(selected); view.setTextColor(TEXT); view.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
    }
    static void toolbarInput(EditText view, ReaderTheme theme) {
        // Toolbar fields are always drawn as segment 2, flush on both sides with square corners.
        if (!(view.getBackground() instanceof Face) || ((Face) view.getBackground()).candle != theme.candle || ((Face) view.getBackground()).part != 2) {
            int left = view.getPaddingLeft(), top = view.getPaddingTop(), right = view.getPaddingRight(), bottom = view.getPaddingBottom();
            view.setBackgroundTintList(null);
            view.setBackground(new Face(density(view), theme.candle, true, 2));
            view.setPadding(left, top, right, bottom);
        }
        view.setTextColor(TEXT); view.setHintTextColor(DISABLED_TEXT); view.setAlpha(1f);
    }
    private static final class Glyph extends Drawable {
        final int kind; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final Path path = new Path();
        private int color = NORMAL_TEXT, alpha = 255;
        Glyph(int kind) { this.kind = kind; }
        /**
         * The glyph takes its colour from the same state list as the text, so an icon dims or
         * brightens together with its label.
         */
        @Override protected boolean onStateChange(int[] states) { int next = TEXT.getColorForState(states, NORMAL_TEXT); if (color == next) return false; color = next; invalidateSelf(); return true; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds(); if (b.isEmpty()) return;
            // Drawing in a 16 × 16 unit space scaled to the bounds makes the 1.55 stroke width
            // scale as well; at 22 px bounds it is about 2.1 px.
            int save = canvas.save(); canvas.translate(b.left, b.top); canvas.scale(b.width() / 16f, b.height() / 16f);
            paint.setColor(color); paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeWidth(1.55f); path.reset();
            // Each kind from 1 to 7 strokes a different figure; any other kind leaves the canvas
            // untouched.
            switch (kind) {
                case 1: canvas.drawLine(13, 8, 2, 8, paint); canvas.drawLine(2, 8, 7, 3, paint); canvas.drawLine(2, 8, 7, 13, paint); break;
                case 2: for (int y = 3; y <= 13; y += 5) { canvas.drawCircle(2, y, .6f, paint); canvas.drawLine(5, y, 14, y, paint); } break;
                case 3: canvas.drawRoundRect(2, 2, 14, 14, 1.3f, 1.3f, paint); canvas.drawRect(5, 2, 11, 6, paint); canvas.drawRect(5, 10, 11, 14, paint); break;
                case 4: canvas.drawCircle(8, 8, 3, paint); for (int i = 0; i < 8; i++) { double a = i * Math.PI / 4; canvas.drawLine(8 + (float) Math.cos(a) * 5, 8 + (float) Math.sin(a) * 5, 8 + (float) Math.cos(a) * 7, 8 + (float) Math.sin(a) * 7, paint); } break;
                case 5: path.moveTo(8, 1); path.cubicTo(12, 5, 11, 7, 8, 8); path.cubicTo(4, 7, 5, 5, 8, 1); canvas.drawPath(path, paint); canvas.drawRoundRect(5, 9, 11, 15, 1, 1, paint); break;
                case 6: canvas.drawRoundRect(3, 2, 13, 14, 1, 1, paint); canvas.drawLine(6, 5, 10, 5, paint); canvas.drawLine(6, 8, 10, 8, paint); canvas.drawLine(6, 11, 9, 11, paint); break;
                case 7: path.moveTo(8, 8); path.cubicTo(5, 1, 0, 4, 1, 8); path.cubicTo(2, 13, 6, 12, 8, 8); path.cubicTo(11, 2, 15, 3, 15, 8); path.cubicTo(14, 13, 10, 12, 8, 8); canvas.drawPath(path, paint); break;
            }
            canvas.restoreToCount(save);
        }
        @Override public void setAlpha(int value) { alpha = value; invalidateSelf(); } @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); invalidateSelf(); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; } @Override public boolean isStateful() { return true; }
    }
    static void attachToolbarGlyph(Button view, int kind) {
        // Icon and gap sizes are rounded to pixels and held to at least 1; at density 2.625 this
        // gives a 29 px icon and a 5 px gap.
        int icon = Math.max(1, Math.round(density(view) * 11f)), gap = Math.max(1, Math.round(density(view) * 2f));
        Glyph glyph = new Glyph(kind); glyph.setBounds(0, 0, icon, icon); view.setCompoundDrawablePadding(gap);
        // Shows the glyph only when the padded width fits the text plus 12% slack, icon, gap and 2
        // dp; at density 2 with 60 px of text that need is 67.2 + 22 + 4 + 4 = 97.2 px. The
        // drawables are set only when presence must change, since setting them again would trigger
        // another layout.
        Runnable apply = () -> { if (view.getWidth() <= 0) return; float need = view.getPaint().measureText(view.getText().toString()) * 1.12f + icon + gap + density(view) * 2f; Drawable current = view.getCompoundDrawablesRelative()[0]; boolean want = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight() >= need; if ((current != null) != want) view.setCompoundDrawablesRelative(want ? glyph : null, null, null, null); };
        // Reruns the fit check only when the view's size changes, and posting the check lets it
        // run after the first layout gives the view a real width.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> { if (r - l != orr - ol || b - t != ob - ot) apply.run(); });
        view.post(apply);
    }
}
