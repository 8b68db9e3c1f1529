/*
 * Draws each element of a vehicle card layout into a canvas. Each element's fractional box is
 * mapped onto the card, and one of four styles is chosen by type: plain text, a labelled progress
 * bar, a 270° gauge arc, or, by default, an inline label, number and unit line. Values and their
 * display text come from VehicleDataProvider.Snapshot. The text and track colours switch between
 * day and night palettes, and the accent colour fills bars and arcs.
 */
package com.cybevex.mikucarlauncher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/** 按 VehicleCardLayoutConfig 的排版在卡片区域内绘制车辆数据。 */
public final class VehicleCardRenderer {
    private VehicleCardRenderer() {}

    /**
     * Element boxes are fractions of card. Values come from the snapshot ("--" when missing);
     * bars and arcs fill between the element's min and max in the accent colour.
     */
    public static void draw(Context c, Canvas canvas, RectF card, VehicleDataProvider.Snapshot s, VehicleCardLayoutConfig.Config config, boolean night, int accent) {
        // A missing snapshot is replaced by an empty one, so data elements still draw, showing
        // "--" and empty bars or arcs.
        if (canvas == null || card == null || config == null) return;
        if (s == null) s = new VehicleDataProvider.Snapshot();
        int primary = night ? Color.WHITE : Color.rgb(24, 28, 36);
        int secondary = night ? Color.argb(180, 255, 255, 255) : Color.rgb(96, 104, 118);
        int track = night ? Color.argb(60, 255, 255, 255) : Color.argb(36, 0, 0, 0);
        for (VehicleCardLayoutConfig.Element e : config.elements) {
            // Example: e.x=0.5 and e.w=0.25 on a card with left 100 and width 400 give a box from
            // 300 to 400.
            RectF r = new RectF(card.left + e.x * card.width(), card.top + e.y * card.height(), card.left + (e.x + e.w) * card.width(), card.top + (e.y + e.h) * card.height());
            Typeface tf = FontLibraryManager.typeface(c, e.fontId);
            // A textSize below 1 is raised to 1. small, half the main size, is used for labels,
            // units and the gauge caption.
            float size = Math.max(1f, e.textSize), small = size * 0.5f;
            if (VehicleCardLayoutConfig.TYPE_TEXT.equals(e.type)) {
                text(canvas, e.text, r.left, r.centerY() + size * 0.35f, size, primary, tf, Paint.Align.LEFT);
                continue;
            }
            String number = s.text(e.dataKey);
            float v = s.value(e.dataKey);
            // Maps the value into 0..1 between the element's min and max, with the span floored at
            // 1e-6 so equal min and max do not divide by zero. For example, v=2400 with min 0 and
            // max 8000 gives 0.3. A value above max clamps to 1, and a missing (NaN) value gives
            // 0.
            float frac = Float.isNaN(v) ? 0f : Math.max(0f, Math.min(1f, (v - e.min) / Math.max(1e-6f, e.max - e.min)));
            if (VehicleCardLayoutConfig.TYPE_PROGRESS.equals(e.type)) {
                // Title on the left and value on the right above the bar.
                text(canvas, e.label, r.left, r.top + size, size, secondary, tf, Paint.Align.LEFT);
                // The unit is appended only when a value exists, so a missing reading shows just
                // "--".
                text(canvas, number + (Float.isNaN(v) ? "" : " " + e.unit), r.right, r.top + size, size, primary, tf, Paint.Align.RIGHT);
                // Bar thickness is half the text size, capped at 40% of the box height and never
                // under 4 px. For example, size 24 in a 40 px box gives min(12, 16) = 12.
                float barH = Math.max(4f, Math.min(size * 0.5f, r.height() * 0.4f));
                // The bar sits 1.35 text sizes below the box top, pulled up where needed so it
                // does not extend past the box bottom.
                float top = Math.min(r.bottom - barH, r.top + size * 1.35f);
                RectF bar = new RectF(r.left, top, r.right, top + barH);
                canvas.drawRoundRect(bar, barH / 2f, barH / 2f, fill(track));
                // The accent part redraws the same rounded bar from its left edge over frac of its
                // width.
                if (frac > 0f) canvas.drawRoundRect(new RectF(bar.left, bar.top, bar.left + bar.width() * frac, bar.bottom), barH / 2f, barH / 2f, fill(accent));
            } else if (VehicleCardLayoutConfig.TYPE_GAUGE.equals(e.type)) {
                // A 270° arc open at the bottom, the value in its centre and the title below it.
                float side = Math.min(r.width(), r.height());
                // The stroke is 8% of the square's side, at least 3 px. The oval is inset by half
                // a stroke so the thick line stays inside the square.
                float stroke = Math.max(3f, side * 0.08f);
                RectF oval = new RectF(r.centerX() - side / 2f + stroke / 2f, r.centerY() - side / 2f + stroke / 2f, r.centerX() + side / 2f - stroke / 2f, r.centerY() + side / 2f - stroke / 2f);
                // Canvas angles run clockwise from 3 o'clock, so starting at 135° and sweeping
                // 270° leaves the 90° gap centred at the bottom. The accent sweep is 270×frac,
                // e.g. 81° at frac 0.3.
                canvas.drawArc(oval, 135f, 270f, false, arc(track, stroke));
                if (frac > 0f) canvas.drawArc(oval, 135f, 270f * frac, false, arc(accent, stroke));
                text(canvas, number, r.centerX(), r.centerY() + size * 0.35f, size, primary, tf, Paint.Align.CENTER);
                // Label and unit are joined and trimmed so an empty one leaves no stray space. The
                // caption sits 1.4 small sizes below the number's baseline.
                text(canvas, (e.label + " " + e.unit).trim(), r.centerX(), r.centerY() + size * 0.35f + small * 1.4f, small, secondary, tf, Paint.Align.CENTER);
            } else {
                // Value: title, number and unit on one line, centred in the box's height.
                float base = r.centerY() + size * 0.35f, x = r.left;
                Paint label = text(canvas, e.label, x, base, small, secondary, tf, Paint.Align.LEFT);
                // The gap after the label is skipped when the label is empty, so the number then
                // starts at the box's left edge. The measurement uses the small-size paint that
                // text() returned.
                x += label.measureText(e.label) + (e.label.isEmpty() ? 0f : small * 0.5f);
                Paint num = text(canvas, number, x, base, size, primary, tf, Paint.Align.LEFT);
                x += num.measureText(number) + small * 0.3f;
                if (!Float.isNaN(v)) text(canvas, e.unit, x, base, small, secondary, tf, Paint.Align.LEFT);
            }
        }
    }

    /**
     * Makes a new anti-aliased paint on every call and draws only non-empty text. The paint is
     * returned either way, so callers can measure a string with the same size and typeface.
     */
    private static Paint text(Canvas canvas, String s, float x, float y, float size, int color, Typeface tf, Paint.Align align) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(size);
        p.setColor(color);
        p.setTypeface(tf);
        p.setTextAlign(align);
        if (s != null && !s.isEmpty()) canvas.drawText(s, x, y, p);
        return p;
    }

    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    private static Paint arc(int color, float stroke) {
        Paint p = fill(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(stroke);
        p.setStrokeCap(Paint.Cap.ROUND);
        return p;
    }
}
