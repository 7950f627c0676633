/*
 * Draws a dashed rounded-square outline centered in the view, framing an icon whose side length is
 * given at construction. Stroke width, gap and corner radius are all fractions of that side, and
 * outerSide gives the view size the outline needs. Each onDraw rebuilds one closed path clockwise
 * from the top edge and strokes it with eight equal dashes.
 */
package io.qualezo.customerdisplay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

final class AppClipOutlineView extends View {
    /**
     * Icon corner radius as a fraction of its side; the outline radius adds the same gap and half
     * stroke as the edges, so its corners run parallel to the icon's.
     */
    private static final float ICON_RADIUS = 0.2237f;
    private static final float GAP = 0.13f;
    private static final float STROKE = 0.05f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG)
        ;
    private final Path path = new Path();
    private final float iconSide;

    AppClipOutlineView(final Context context, final float iconSide, final int color) {
        super(context);
        this.iconSide = iconSide;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
    }

    static int outerSide(final float iconSide) {
        // Icon plus gap and stroke on both sides: 1 + 2 * (GAP + STROKE).
        return Math.round(iconSide * 1.36f);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float stroke = iconSide * STROKE;
        final float gap = iconSide * GAP;
        final float halfSide = iconSide / 2f + gap + stroke / 2f;
        final float radius = iconSide * ICON_RADIUS + gap + stroke / 2f;
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;
        final float left = cx - halfSide;
        final float top = cy - halfSide;
        final float right = cx + halfSide;
        final float bottom = cy + halfSide;
        final float diameter = 2f * radius;
        // One eighth of the path length, so the dash pattern repeats eight times. For iconSide
        // 100: stroke 5, halfSide 65.5, radius 37.87, perimeter (237.94 + 221.04) / 8 = 57.37,
        // dash 29.42.
        final float perimeter = ((float) (2f * Math.PI * radius) +
            4f * (2f * halfSide - diameter)) / 8f;
        // Round caps add half a stroke to each end of a dash, so subtracting one stroke makes each
        // visible dash 0.6 of its segment.
        final float dash = 0.6f * perimeter - stroke;
        final float startX = cx - dash / 2f;

        // The path field is reused, so without the reset each draw would append another outline.
        path.reset();
        path.moveTo(startX, top);
        path.lineTo(right - radius, top);
        path.arcTo(new RectF(right - diameter, top, right, top + diameter), -90f, 90f);
        path.lineTo(right, bottom - radius);
        path.arcTo(new RectF(
            right - diameter,
            bottom - diameter,
            right,
            bottom),
            0f,
            90f);
        path.lineTo(left + radius, bottom);
        path.arcTo(new RectF(
            left,
            bottom - diameter,
            left + diameter,
            bottom),
            90f,
            90f);
        path.lineTo(left, top + radius);
        path.arcTo(new RectF(left, top, left + diameter, top + diameter), 180f, 90f);
        path.lineTo(startX, top);

        paint.setStrokeWidth(stroke);
        // Phase 0 starts the first dash at startX, which centers it on the top edge.
        paint.setPathEffect(new DashPathEffect(
            new float[]{dash, perimeter - dash},
            0f));
        canvas.drawPath(path, paint);
    }
}
