/*
 * Draws a percentage ring: a translucent full circle, a white arc starting at twelve o'clock, and
 * the centered percentage with an optional caption. The arc grows over 700 ms, with onDraw
 * invalidating itself until t reaches 1.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public final class RingProgress extends View {
    private final Paint ringBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringFg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final int pct;
    private final String sub;
    private float t = 0f;          // 0→1 的入场进度
    private long startAt;

    public RingProgress(Context c, int pct, int sizeDp, String sub) {
        super(c);
        // Clamped to 0..100, so 150 draws a full ring labelled 100% and -5 draws no arc.
        this.pct = Math.max(0, Math.min(100, pct));
        this.sub = sub;
        final int px = Ui.dp(c, sizeDp);
        setLayoutParams(new LinearLayout.LayoutParams(px, px));
        float sw = Ui.dp(c, 5);
        ringBg.setStyle(Paint.Style.STROKE); ringBg.setStrokeWidth(sw);
        ringBg.setColor(0x33FFFFFF); ringBg.setStrokeCap(Paint.Cap.ROUND);
        ringFg.setStyle(Paint.Style.STROKE); ringFg.setStrokeWidth(sw);
        ringFg.setColor(Color.WHITE); ringFg.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(Ui.dp(c, sizeDp >= 64 ? 17 : 14));
        subPaint.setColor(0xB3FFFFFF);
        subPaint.setTextAlign(Paint.Align.CENTER);
        subPaint.setTextSize(Ui.dp(c, 9));
    }

    @Override protected void onDraw(Canvas cv) {
        super.onDraw(cv);
        // 只在第一次绘制时记下动画起点
        if (startAt == 0L && pct > 0) startAt = AnimationUtils.currentAnimationTimeMillis();
        if (t < 1f) {
            // With pct 0, startAt stays 0, so the elapsed value is the whole clock time; it clamps
            // to 1 and t finishes on the first frame with no redraw loop.
            float el = (AnimationUtils.currentAnimationTimeMillis() - startAt) / 700f;
            t = new AccelerateDecelerateInterpolator().getInterpolation(Math.min(1f, el));
            invalidate();
        }
        float w = getWidth(), h = getHeight();
        float pad = Ui.dp(getContext(), 5);
        // Inset equals the 5dp stroke width, keeping the centered stroke inside the view bounds.
        oval.set(pad, pad, w - pad, h - pad);
        cv.drawArc(oval, 0, 360, false, ringBg);
        // Sweep is 360 × pct/100 × t; for pct 75 at t 0.5 it is 135 degrees, ending at 270 when t
        // reaches 1.
        if (pct > 0) cv.drawArc(oval, -90, 360f * pct / 100f * t, false, ringFg);
        float cy = h / 2f;
        if (sub != null && sub.length() > 0) {
            cv.drawText(pct + "%", w / 2f, cy - Ui.dp(getContext(), 2), textPaint);
            cv.drawText(sub, w / 2f, cy + Ui.dp(getContext(), 11), subPaint);
        } else {
            // With no caption the baseline drops by a third of the text size, so the number sits
            // roughly at the vertical center.
            cv.drawText(pct + "%", w / 2f, cy + textPaint.getTextSize() / 3f, textPaint);
        }
    }
}
