/*
 * Draws a rounded toolbar backdrop: a diagonal three-colour gradient with a world map drawable,
 * both clipped to a rounded rectangle, then a rounded outline. onBoundsChange precomputes the
 * inset rectangle, the clip path, the shader and the map bounds, and draw reuses them. candle
 * selects the darker palette and stroke colour, and alpha applies to fill, map and stroke.
 */
package com.gallavex.worldcalendars;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded toolbar backdrop: a gradient with a world map, clipped and outlined. */
final class GeographicToolbar extends Drawable {
    private final boolean candle;
    /**
     * Display density, used to turn dp sizes into pixels.
     */
    private final float d;
    private final Drawable map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path clip = new Path();
    private Shader ground;
    private int alpha = 255;

    GeographicToolbar(Context context, boolean candle) {
        this.candle = candle;
        d = context.getResources().getDisplayMetrics().density;
        // mutate() keeps the alpha and colour filter set here from changing other users of the
        // same drawable resource.
        map = context.getDrawable(R.drawable.toolbar_geography).mutate();
    }

    @Override protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        rect.set(bounds);
        // A 0.6 dp inset keeps the 1.1 dp outline inside the bounds, since half the stroke (0.55
        // dp) sits outside the rectangle.
        rect.inset(d * 0.6f, d * 0.6f);
        clip.reset();
        clip.addRoundRect(rect, d * 9f, d * 9f, Path.Direction.CW);
        // Empty bounds leave no shader, and draw then paints nothing.
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            ground = null;
            return;
        }
        ground = new LinearGradient(bounds.left, bounds.top, bounds.right, bounds.bottom,
                candle ? new int[]{0xff70413c, 0xff532836, 0xff341324}
                        : new int[]{0xff95605a, 0xff78403f, 0xff481829},
                null, Shader.TileMode.CLAMP);
        // Scales the 2:1 map to cover the bounds, centers it, and lets the clip crop the overflow;
        // for example, 1080×168 gives a scale of max(3, 0.93) = 3, so the map is 1080×540.
        float scale = Math.max(bounds.width() / 360f, bounds.height() / 180f);
        int width = Math.round(360f * scale);
        int height = Math.round(180f * scale);
        map.setBounds(bounds.centerX() - width / 2,
                bounds.centerY() - height / 2,
                bounds.centerX() - width / 2 + width,
                bounds.centerY() - height / 2 + height);
    }

    @Override public void draw(Canvas canvas) {
        if (ground == null) return;
        int save = canvas.save();
        canvas.clipPath(clip);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(ground);
        paint.setAlpha(alpha);
        canvas.drawRect(rect, paint);
        map.setAlpha(alpha);
        map.draw(canvas);
        // The canvas is restored before the outline is drawn, so the stroke is not clipped.
        canvas.restoreToCount(save);
        // The shader is cleared so the outline uses a solid colour.
        paint.setShader(null);
        paint.setColor(candle ? 0xffba8b52 : 0xffc7a671);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(d * 1.1f);
        canvas.drawRoundRect(rect, d * 9f, d * 9f, paint);
    }

    @Override public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        map.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
