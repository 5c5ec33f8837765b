/*
 * A horizontal drag slider that draws a pill-shaped belt, a dashed target box and a knob, and
 * scores each drag when the finger lifts. onTouchEvent starts a drag only on a press near the
 * knob, moves knobX on each move while reporting a 0–1 fraction through OnMove, and on up or
 * cancel turns knobX into a percentage of trackW and checks it against targetPct, the elapsed time
 * and the move count. A pass sets locked, and touches are then ignored until reset or setTarget
 * clears it; a fail sets failed and returns knobX to zero. onDraw only reads these fields, so the
 * paths that change them call invalidate.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-verify slider view.
 *
 * <p>It drags from LEFT (0) to RIGHT (100). A dashed target rectangle marks the TARGET
 * position set via {@link #setTarget(float)}. To pass, the user must:
 * <ul>
 *   <li>press & drag the knob, landing the END position near the TARGET position (within
 *       ±{@link #TOLERANCE}%), and</li>
 *   <li>take at least {@link #MIN_COST_MS} milliseconds (no snap-glides) and produce
 *       at least {@link #MIN_POINTS} drag points.</li>
 * </ul>
 * On pass, the view locks green and reports via {@link OnResult#onResult}. On fail, the
 * knob snaps back to the LEFT (so the user can try again) and a failure reason is
 * reported.
 *
 * <p>Exposes progress via {@link OnMove} and target updates via {@link #setTarget(float)}.
 */
public class SlideVerifyView extends View {

    /** Result reason codes reported via {@link OnResult#onResult}. */
    public interface OnResult {
        /**
         * REASON_FAST is reported whenever the time or point check fails, even if the drop also
         * missed; REASON_MISS only when timing passed but the drop was off target.
         */
        int REASON_OK = 0;
        int REASON_MISS = 1;
        int REASON_FAST = 2;
        /**
         * endPct is the drop position as 0–100 percent of the track, costMs the time from press to
         * release, and points the press plus each move event.
         */
        void onResult(boolean ok, float endPct, int costMs, int points, int reason);
    }

    /** Drag progress callback. {@code pct} is 0.0–1.0 inclusive. */
    public interface OnMove {
        void onMove(float pct);
    }

    /** End position must be within ±this many percent of the TARGET. */
    private static final float TOLERANCE = 4.5f;
    /** Minimum milliseconds spent inside the drag (anti-snap). */
    private static final int MIN_COST_MS = 260;
    /** Minimum drag points recorded (anti-teleport). */
    private static final int MIN_POINTS = 4;

    /**
     * One Paint, Path and RectF are reused for every shape in onDraw, so each step sets the style
     * and colour it needs; the dash effect and round cap are cleared right after use so they don't
     * leak into later shapes or the next frame.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private OnResult cb;
    private OnMove moveCb;
    /** The target position the user must drop the knob near (0–100%). */
    private float targetPct = 50f;
    /** Current knob position in pixels within the slide-belt interior region. */
    private float knobX = 0f;
    /** True while the user is actively dragging the knob. */
    private boolean dragging = false;
    /** True after a successful pass — keeps the green locked state. */
    private boolean locked = false;
    /** True while the most recent failed attempt is showing transient red snap-back. */
    private boolean failed = false;
    /**
     * When false, onDraw skips the dashed box, but the pass check still uses targetPct.
     */
    private boolean showTarget = true;
    /**
     * setHint turns null into an empty string, and an empty hint is not drawn.
     */
    private String hint = "按住滑块，拖动到虚线框";

    /** Drag tracking for the start-of-drag delta. */
    private float downX = 0f;
    /** System.currentTimeMillis() at drag start. */
    private long downAt = 0L;
    /** Drag point count. */
    private int points = 0;

    public SlideVerifyView(Context c) { super(c); }

    public void setOnResult(OnResult cb) { this.cb = cb; }
    public void setOnMove(OnMove cb) { this.moveCb = cb; }
    public void setShowTarget(boolean show) { this.showTarget = show; invalidate(); }
    public void setHint(String hint) { this.hint = hint == null ? "" : hint; invalidate(); }

    /**
     * Move the target indicator to a new position (clamped to 0–100%). Resets the
     * locked/failed state — this lets the consumer call setTarget after a successful
     * claim to start a fresh round.
     */
    public void setTarget(float pct) {
        // Clamping keeps the box on the track; e.g. 130 becomes 100, which puts the box's left
        // edge at pad + trackW, the knob's rightmost position.
        this.targetPct = Math.max(0f, Math.min(100f, pct));
        // reset also clears locked and fires OnMove(0), so the next drag is judged fresh against
        // the new target.
        reset();
        invalidate();
    }

    /** Reset to default idle (knob at left, no failed/locked state). */
    public void reset() {
        knobX = 0f;
        dragging = false;
        locked = false;
        failed = false;
        if (moveCb != null) moveCb.onMove(0f);
        invalidate();
    }

    // ---------------- geometry ----------------

    private float knobW() { return dp(46); }
    /**
     * The knob's left edge travels from pad to pad + trackW; e.g. with knobW 46 px and pad 5 px, a
     * 300 px view gives trackW 300 − 46 − 10 = 244.
     */
    private float pad()    { return dp(5); }
    /**
     * Before layout getWidth is 0, so this can be zero or negative; the move and release code
     * guard against that before dividing.
     */
    private float trackW() { return getWidth() - knobW() - pad() * 2f; }
    /**
     * Uses the same mapping as the knob, so a knob at knobX = trackW * targetPct / 100 lines up
     * exactly with the box.
     */
    private float targetPx() { return pad() + trackW() * targetPct / 100f; }
    /**
     * knobX is kept relative to the left padding; this converts it to view coordinates.
     */
    private float kx()     { return pad() + knobX; }

    private int dp(float v) { return Ui.dp(getContext(), v); }

    @Override
    protected void onMeasure(int wMs, int hMs) {
        int w = MeasureSpec.getSize(wMs);
        // Height is fixed at 56 dp whatever the parent allows, while width takes the spec size as
        // given.
        setMeasuredDimension(w, dp(56));
    }

    @Override
    protected void onDraw(Canvas c) {
        float h = getHeight();
        float pad = pad(), kw = knobW();

        // belt background (chip pill)
        rect.set(0, 0, getWidth(), h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(locked ? 0xFFEAF7F0 : Ui.CHIP);
        c.drawRoundRect(rect, h / 2, h / 2, paint);

        // progress fill behind the knob
        if (knobX > 0) {
            // The fill runs to the knob's centre so it looks continuous behind the knob; it is
            // skipped while knobX is 0.
            rect.set(0, 0, kx() + kw / 2, h);
            paint.setColor(locked ? 0xFFD7F0E3 : 0xFFFDECEE);
            c.drawRoundRect(rect, h / 2, h / 2, paint);
        }

        // ---- dashed target indicator ----
        if (showTarget) {
            float tx = targetPx();
            // The box has the knob's width and sits 4 dp further in vertically, so an aligned knob
            // covers it.
            rect.set(tx, pad + dp(4), tx + kw, h - pad - dp(4));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.4f));
            paint.setColor(locked ? Ui.GREEN : 0xFFC9CED6);
            path.reset();
            path.addRoundRect(rect, dp(10), dp(10), Path.Direction.CW);
            // A DashPathEffect of 4 dp on and 3 dp off is built each frame and removed after
            // drawing so the knob outline stays solid.
            paint.setPathEffect(new DashPathEffect(new float[]{ dp(4), dp(3) }, 0));
            c.drawPath(path, paint);
            paint.setPathEffect(null);
        }

        // hint text on the belt
        if (!locked && !dragging && hint.length() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFF9CA3AF);
            paint.setTextSize(dp(12.5f));
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText(hint, getWidth() / 2f + dp(12), h / 2f + dp(4.5f), paint);
        }

        // success label (only while locked)
        if (locked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Ui.GREEN);
            paint.setTextSize(dp(12.5f));
            paint.setTextAlign(Paint.Align.CENTER);
            c.drawText("验证通过", getWidth() / 2f + dp(12), h / 2f + dp(4.5f), paint);
        }

        // ---- knob (white rounded square) ----
        rect.set(kx(), pad, kx() + kw, h - pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        c.drawRoundRect(rect, dp(12), dp(12), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(failed ? Ui.RED : (locked ? Ui.GREEN : 0xFFE3E6EA));
        c.drawRoundRect(rect, dp(12), dp(12), paint);

        // knob arrow
        float cx = kx() + kw / 2f;
        float cy = h / 2f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.9f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(locked ? Ui.GREEN : (failed ? Ui.RED : 0xFF4B5563));
        float a = dp(5.5f);
        path.reset();
        // Two arms from (cx − 0.55a, cy ± a) meet at (cx + 0.55a, cy), forming a right-pointing
        // chevron centred on the knob.
        path.moveTo(cx - a * 0.55f, cy - a);
        path.lineTo(cx + a * 0.55f, cy);
        path.lineTo(cx - a * 0.55f, cy + a);
        c.drawPath(path, paint);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches are consumed but ignored while locked or disabled, so a passed slider cannot
        // move again until reset or setTarget.
        if (locked || !isEnabled()) return true;
        float x = e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit zone reaches 8 dp left of the knob and 16 dp past its right edge;
                // presses elsewhere are consumed, and later moves do nothing because dragging
                // stays false.
                if (x >= kx() - dp(8) && x <= kx() + knobW() + dp(16)) {
                    dragging = true;
                    // Storing the finger's offset inside the knob keeps the knob from jumping
                    // under the finger on the first move.
                    downX = x - kx();
                    downAt = System.currentTimeMillis();
                    // The press counts as the first point, so at least three moves are needed to
                    // reach MIN_POINTS.
                    points = 1;
                    failed = false;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    points++;
                    // This works out to the starting knobX plus the finger's travel since the
                    // press; e.g. pressing 10 px into the knob at knobX 0 and moving 50 px right
                    // gives 50.
                    float nx = x - downX - pad();
                    knobX = Math.max(0, Math.min(trackW(), nx));
                    // The trackW check avoids dividing by zero before layout.
                    if (moveCb != null && trackW() > 0) {
                        moveCb.onMove(knobX / trackW());
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) return true;
                dragging = false;
                int costMs = (int) (System.currentTimeMillis() - downAt);
                float endPct = trackW() <= 0 ? 0f : (knobX / trackW()) * 100f;
                // With targetPct 50, endPct 54.5 passes and 54.6 misses; e.g. trackW 244 and knobX
                // 130 give endPct ≈ 53.3, a hit.
                boolean dropOnTarget = Math.abs(endPct - targetPct) <= TOLERANCE;
                // A cancel falls through to here too, so a cancelled drag is scored like a
                // release.
                boolean tooFast = costMs < MIN_COST_MS || points < MIN_POINTS;
                if (dropOnTarget && !tooFast) {
                    locked = true;
                    if (cb != null) cb.onResult(true, endPct, costMs, points, OnResult.REASON_OK);
                } else {
                    failed = true;
                    knobX = 0f;            // snap-back to the LEFT (start)
                    if (moveCb != null) moveCb.onMove(0f);
                    // Timing is checked first, so a drag that was both too fast and off target
                    // reports REASON_FAST.
                    int reason = tooFast
                            ? OnResult.REASON_FAST
                            : OnResult.REASON_MISS;
                    if (cb != null) cb.onResult(false, endPct, costMs, points, reason);
                }
                invalidate();
                return true;
        }
        // Every other action is consumed as well, so the view keeps receiving the gesture.
        return true;
    }
}
