/*
 * Draws a pill-shaped two-state switch whose knob glides between its ends. A tap works out the
 * opposite state, calls Anim.pop, then asks the OnToggle listener; if allowed, set() records the
 * knob's current position and the start time and invalidates. onDraw then advances t from elapsed
 * time, tints the track with blend(), and keeps requesting frames until the eased progress reaches
 * 1.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * Animated on/off slide switch. The knob glides between the two ends; the
 * listener may veto a tap by returning {@code false}.
 */
public final class ToggleSwitch extends View {

    /** Off track colour. */
    private static final int TRACK_OFF = 0xFFDFE3E8;
    /** On track colour. */
    private static final int TRACK_ON  = 0xFF11875C;
    private static final int THUMB     = 0xFFFFFFFF;
    private static final int SHADOW    = 0x22000000;
    private static final int ANIM_MS = 190;

    public interface OnToggle { boolean onToggle(boolean next); }

    private boolean on;
    private float t = 1f;            // 0 = off end, 1 = on end
    /**
     * Start and end of the current glide; animFrom is wherever the knob is when set() runs, so
     * reversing mid-glide starts from there instead of jumping to an end.
     */
    private float animFrom, animTo;
    private long animStart;
    private boolean animating = false;
    private OnToggle listener;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();

    public ToggleSwitch(Context context, boolean on) {
        super(context);
        this.on = on;
        this.t = on ? 1f : 0f;
        int w = Ui.dp(context, 46), h = Ui.dp(context, 26);
        setLayoutParams(new LinearLayout.LayoutParams(w, h));
        setClickable(true);
        thumbPaint.setColor(THUMB);
        shadowPaint.setColor(SHADOW);
        setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ToggleSwitch s = (ToggleSwitch) v;
                boolean next = !s.on;
                Anim.pop(s);
                // next is computed before the listener is asked; Anim.pop runs even on a veto, and
                // a veto returns before set(), so on and the knob stay as they were.
                if (s.listener != null && !s.listener.onToggle(next)) return;
                s.set(next);
            }
        });
    }

    public void setListener(OnToggle l) { this.listener = l; }
    public boolean isOn() { return on; }

    public void set(boolean value) {
        // Setting the current value is a no-op, so no glide restarts.
        if (on == value) return;
        on = value;
        animFrom = t; animTo = value ? 1f : 0f;
        animStart = AnimationUtils.currentAnimationTimeMillis();
        animating = true; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animating) {
            // Clamped to 1 so late frames land on the target; 95 ms after start raw is 0.5, the
            // ease-in-out curve also gives 0.5, so an off-to-on glide has t at 0.5.
            float raw = Math.min(1f, (AnimationUtils.currentAnimationTimeMillis() - animStart) / (float) ANIM_MS);
            float e = new AccelerateDecelerateInterpolator().getInterpolation(raw);
            t = animFrom + (animTo - animFrom) * e;
            if (e >= 1f) animating = false;
            invalidate();
        }
        int w = getWidth(), h = getHeight();
        float pad = 0f;
        float r = h / 2f;

        // Solid on colour while on; while off the track follows the knob from
        // the off colour towards the on colour.
        trackPaint.setColor(on ? TRACK_ON : blend(TRACK_OFF, TRACK_ON, t));
        trackRect.set(pad, pad, w - pad, h - pad);
        canvas.drawRoundRect(trackRect, r, r, trackPaint);

        float leftX = pad + r;
        float rightX = w - pad - r;
        // At 46 by 26 dp, r is 13 dp and the knob centre travels 20 dp from end to end.
        float cx = leftX + (rightX - leftX) * t;
        float rr = r - Ui.dp(getContext(), 2.5f);
        canvas.drawCircle(cx, pad + r + Ui.dp(getContext(), 1f), rr, shadowPaint);
        canvas.drawCircle(cx, pad + r, rr, thumbPaint);
    }

    /** Linear RGB mix of two colours; the result is always opaque. */
    private static int blend(int from, int to, float f) {
        float inv = 1f - f;
        // Channels are mixed separately and input alpha is ignored; halfway between the off colour
        // (223, 227, 232) and the on colour (17, 135, 92) gives (120, 181, 162).
        int r = Math.round((from >> 16 & 0xFF) * inv + (to >> 16 & 0xFF) * f);
        int g = Math.round((from >> 8 & 0xFF) * inv + (to >> 8 & 0xFF) * f);
        int b = Math.round((from & 0xFF) * inv + (to & 0xFF) * f);
        return b | (0xFF000000 | r << 16 | g << 8);
    }

}
