/*
 * Static helpers that animate views with ViewPropertyAnimator, ValueAnimator and ObjectAnimator
 * for bottom sheets, item entry, collapsible sections and tap feedback. Each method returns at
 * once on a null view and wraps its work in a catch of Throwable; most fall back to the final
 * state with no animation. The entry helpers set their own starting alpha and offset, so callers
 * need not prepare views. sheetOut and collapse leave views faded and moved, and sheetIn and
 * expand reset those values again before animating.
 */
package com.jalrizo.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

/** 轻量动画工具。
 *  所有方法都包了 try：出错时直接退化成无动画，不抛异常。 */
public final class Anim {

    private Anim() {}

    /**
     * Durations in milliseconds for sheet entry and exit.
     */
    public static final long ENTER = 300;
    public static final long EXIT  = 210;

    /** 抽屉底板整体：卡片上滑 + 渐显。先置 alpha0 / 下移量再动。 */
    public static void sheetIn(View card) {
        if (card == null) return;
        try {
            card.setAlpha(0f);
            // Starts 60dp lower than its resting position, while sheetOut moves it down only 48dp.
            card.setTranslationY(Ui.dp(card.getContext(), 60));
            card.animate().alpha(1f).translationY(0f).setDuration(ENTER)
                    .setInterpolator(new DecelerateInterpolator(1.6f)).start();
        } catch (Throwable t) { card.setAlpha(1f); card.setTranslationY(0f); }
    }

    /** 收起抽屉：卡片下移 + 渐隐，结束后回调。 */
    public static void sheetOut(View card, final Runnable done) {
        // With no card the callback still runs, so the caller's close path always completes.
        if (card == null) { if (done != null) done.run(); return; }
        try {
            // Leaves the card at alpha 0 and 48dp down with no reset afterwards; showing it again
            // relies on sheetIn setting its own start values.
            card.animate().alpha(0f).translationY(Ui.dp(card.getContext(), 48)).setDuration(EXIT)
                    .setInterpolator(new DecelerateInterpolator(1.4f))
                    .withEndAction(done).start();
        } catch (Throwable t) { if (done != null) done.run(); }
    }

    /** 单个控件入场：向上浮入 + 渐显。 */
    public static void fadeInUp(View v, long delay) {
        if (v == null) return;
        try {
            v.setAlpha(0f);
            v.setTranslationY(Ui.dp(v.getContext(), 12));
            v.animate().alpha(1f).translationY(0f).setStartDelay(delay).setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(1.5f)).start();
        } catch (Throwable t) { v.setAlpha(1f); v.setTranslationY(0f); }
    }

    /** 容器内所有子项轻交错入场（步长 ms，至少 18）。 */
    public static void stagger(ViewGroup parent, int stepMs) {
        if (parent == null) return;
        try {
            int n = parent.getChildCount();
            // Child i waits max(18, stepMs) × i ms; for example, stepMs 10 with four children
            // gives delays 0, 18, 36 and 54 ms.
            for (int i = 0; i < n; i++) fadeInUp(parent.getChildAt(i), Math.max(18, stepMs) * i);
        } catch (Throwable t) { }
    }

    /** 可折叠区展开：高度从 0 长到测量高度，结束后恢复自适应高度。 */
    public static void expand(final View v) {
        if (v == null) return;
        try {
            v.setVisibility(View.VISIBLE);
            // Full width of the parent's content area, free height: what a match-parent section takes.
            View p = (View) v.getParent();
            v.measure(View.MeasureSpec.makeMeasureSpec(p.getWidth() - p.getPaddingLeft() - p.getPaddingRight(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int target = v.getMeasuredHeight();
            // Animates from 0 up to the height measured just above, with the view already visible.
            ValueAnimator a = ValueAnimator.ofInt(0, target);
            a.setDuration(280); a.setInterpolator(new DecelerateInterpolator(1.5f));
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Each frame writes the current value into the layout params, which triggers a new
                // layout pass.
                @Override public void onAnimationUpdate(ValueAnimator x) { ViewGroup.LayoutParams lp = v.getLayoutParams(); lp.height = (Integer) x.getAnimatedValue(); v.setLayoutParams(lp); }
            });
            // Restores WRAP_CONTENT at the end, so later content changes can still resize the
            // section.
            a.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator x) { ViewGroup.LayoutParams lp = v.getLayoutParams(); lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; v.setLayoutParams(lp); } });
            // The 220ms fade runs next to the 280ms height change, so the content is opaque before
            // the section is fully open.
            v.setAlpha(0f); v.animate().alpha(1f).setDuration(220).start();
            a.start();
        } catch (Throwable t) { v.setVisibility(View.VISIBLE); }
    }

    /** 可折叠区收起。 */
    public static void collapse(final View v) {
        if (v == null) return;
        try {
            // A view not yet laid out reports height 0, so the measured height is used instead,
            // for example when collapse follows expand right away.
            int from = v.getHeight() > 0 ? v.getHeight() : v.getMeasuredHeight();
            ValueAnimator a = ValueAnimator.ofInt(from, 0);
            a.setDuration(230); a.setInterpolator(new DecelerateInterpolator(1.4f));
            a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator x) { ViewGroup.LayoutParams lp = v.getLayoutParams(); lp.height = (Integer) x.getAnimatedValue(); v.setLayoutParams(lp); }
            });
            // Ends GONE with height 0 and alpha 0 still set; expand overwrites both when the
            // section opens again.
            a.addListener(new AnimatorListenerAdapter() { @Override public void onAnimationEnd(Animator x) { v.setVisibility(View.GONE); } });
            v.animate().alpha(0f).setDuration(170).start();
            a.start();
        } catch (Throwable t) { v.setVisibility(View.GONE); }
    }

    /** 按钮点按弹性反馈：缩一下再回弹。 */
    public static void pop(final View v) {
        if (v == null) return;
        try {
            // Shrinks to 94% over 90ms, then springs back to full size over 180ms with an
            // overshoot.
            v.animate().scaleX(0.94f).scaleY(0.94f).setDuration(90)
                .withEndAction(new Runnable() { @Override public void run() {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(180).setInterpolator(new OvershootInterpolator(1.6f)).start();
                } }).start();
        } catch (Throwable t) { }
    }

    /** 一次性提示动画：脉冲放大缩回。只播一次不循环。 */
    public static void pulse(View v) {
        if (v == null) return;
        try {
            // Keyframes 1 → 1.06 → 1 over 520ms; two separate animators are started one after the
            // other rather than grouped in an AnimatorSet.
            ObjectAnimator sx = ObjectAnimator.ofFloat(v, "scaleX", 1f, 1.06f, 1f);
            ObjectAnimator sy = ObjectAnimator.ofFloat(v, "scaleY", 1f, 1.06f, 1f);
            sx.setDuration(520); sy.setDuration(520);
            sx.start(); sy.start();
        } catch (Throwable t) { }
    }
}
