/*
 * Builds a three-tab bottom bar as a horizontal LinearLayout of custom-drawn tabs and highlights
 * one of them on request. build makes one TabView per label, sends clicks through Anim.pop and
 * then the listener with the tab's index, pads the bar above the navigation bar inset and starts
 * with no tab highlighted. setTab goes through mark, which matches idx against child positions and
 * maps TAB_QUERY onto the plan tab. Each TabView draws its icon and label on a Canvas, picking the
 * shape from its index and the color from its selected flag.
 */
package com.jalrizo.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;

/**
 * 底部标签栏，共 3 个并列入口：规划 / 订阅 / 我的。
 * 选中项变色并加粗。
 */
public final class TabBar {

    /**
     * These values equal both the child position in the bar and the index into LABELS, which mark
     * and onDraw rely on.
     */
    public static final int TAB_PLAN  = 0;
    public static final int TAB_SUBS  = 1;
    public static final int TAB_ME    = 2;
    public static final int TAB_QUERY = 9; // 不属于底栏 3 项；显示时高亮「规划」

    private static final String[] LABELS = {"规划", "订阅", "我的"};
    /**
     * Must match LABELS.length, since onDraw reads LABELS[index] for every tab built.
     */
    private static final int N = 3;

    public interface OnTab { void onTab(int idx); }

    private static final int SEL = 0xFFD7263D;
    private static final int IDLE = 0xFF9CA3AF;

    private TabBar() {}

    /**
     * heightPx is each tab's height; weight 1 with width 0 splits the width evenly, e.g. a 1080px
     * bar gives 360px per tab.
     */
    public static LinearLayout build(Context ctx, int heightPx, OnTab listener) {
        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(Ui.CARD);
        bar.setElevation(Ui.dp(ctx, 8));
        TabView[] views = new TabView[N];
        for (int i = 0; i < N; i++) {
            views[i] = new TabView(ctx, i);
            views[i].setSelected(false);
            final int idx = i;
            views[i].setOnClickListener(new View.OnClickListener() {
                // The bar does not highlight the tapped tab itself; the caller has to call setTab
                // to move the highlight.
                @Override public void onClick(View v) { Anim.pop(v); if (listener != null) listener.onTab(idx); }
            });
            bar.addView(views[i], new LinearLayout.LayoutParams(0, heightPx, 1));
        }
        // 给 TabBar 预留系统底部导航栏 inset，把内边距推到导航栏之上
        bar.setOnApplyWindowInsetsListener((v, insets) -> {
            int nav = 0;
            try {
                nav = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            } catch (Throwable ignored) {}
            // Only bottom padding is set, replacing the previous value, so repeated inset passes
            // do not add up.
            v.setPadding(0, 0, 0, nav);
            return insets;
        });
        bar.post(bar::requestApplyInsets);
        // -1 matches no child position, so every tab starts in the idle color.
        mark(bar, -1);
        return bar;
    }

    public static void setTab(LinearLayout bar, int idx) { mark(bar, idx); }

    private static void mark(LinearLayout bar, int idx) {
        // Any other idx that is not a child position, such as -1, leaves every tab idle.
        if (idx == TAB_QUERY) idx = TAB_PLAN;
        for (int i = 0; i < bar.getChildCount(); i++) {
            View c = bar.getChildAt(i);
            // i counts all children, so a TabView is matched by its position in the bar, not by
            // its own index field.
            if (c instanceof TabView) ((TabView) c).setActive(i == idx);
        }
    }

    /** 单个 tab：上方矢量图标 + 下方标签。
     *  图标用 Canvas.drawRoundRect/drawLine/drawCircle 画。 */
    private static final class TabView extends View {
        private final int index;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean sel;
        // 图标垂直重心（相对 tab 高度的比例），各图标统一
        private float iconCyFrac = 0.42f;

        TabView(Context ctx, int index) {
            super(ctx);
            this.index = index;
            setClickable(true);
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setTextSize(Ui.dp(ctx, 10));
        }

        void setActive(boolean on) { sel = on; invalidate(); }

        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            float w = getWidth(), h = getHeight();
            int col = sel ? SEL : IDLE;
            p.setColor(col);
            tp.setColor(col);
            tp.setFakeBoldText(sel);

            float cx = w / 2f;
            float iconCy = h * iconCyFrac;
            // Every icon size below is a multiple of s, so all three icons scale together.
            float s = Ui.dp(getContext(), 10); // 图标尺寸基准，全部由此推算，保证统一

            switch (index) {
                case 0: { // 规划：日历（更宽）
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(Ui.dp(getContext(), 1.7f));
                    // The box spans 2.1s wide and 1.95s tall, e.g. s = 30px gives 63px by 58.5px.
                    float half = s * 1.05f;          // 比基准稍宽，像日历
                    float top = iconCy - s * 0.95f, bot = iconCy + s * 1.0f;
                    float rr = Ui.dp(getContext(), 3);
                    c.drawRoundRect(cx - half, top, cx + half, bot, rr, rr, p);
                    // 顶部横线 + 两枚小挂钩
                    c.drawLine(cx - half, iconCy - s * 0.30f, cx + half, iconCy - s * 0.30f, p);
                    // The hooks start 0.26s above the box top and end 0.10s inside it.
                    c.drawLine(cx - s * 0.5f, top - s * 0.26f, cx - s * 0.5f, top + s * 0.10f, p);
                    c.drawLine(cx + s * 0.5f, top - s * 0.26f, cx + s * 0.5f, top + s * 0.10f, p);
                    // 三个日期点
                    p.setStyle(Paint.Style.FILL);
                    float dr = s * 0.12f, dy = iconCy + s * 0.36f, dx = s * 0.42f;
                    c.drawCircle(cx - dx, dy, dr, p);
                    c.drawCircle(cx, dy, dr, p);
                    c.drawCircle(cx + dx, dy, dr, p);
                    break;
                }
                case 1: { // 订阅：票据 + 撕裂虚线
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(Ui.dp(getContext(), 1.8f));
                    // tw and th are half-sizes, so the ticket is 2.5s wide and 1.7s tall.
                    float tw = s * 1.25f, th = s * 0.85f;
                    float rr = Ui.dp(getContext(), 4);
                    c.drawRoundRect(new RectF(cx - tw, iconCy - th, cx + tw, iconCy + th), rr, rr, p);
                    // A copy takes the dash effect so p, reused for the next tab's drawing, stays
                    // undashed.
                    Paint tear = new Paint(p);
                    tear.setPathEffect(new DashPathEffect(new float[]{Ui.dp(getContext(), 2.5f), Ui.dp(getContext(), 2.5f)}, 0));
                    c.drawLine(cx, iconCy - th + Ui.dp(getContext(), 2), cx, iconCy + th - Ui.dp(getContext(), 2), tear);
                    break;
                }
                // Any index other than 0 or 1 falls here, so the third tab gets the avatar.
                default: { // 我的：头像（半圆弧身体）
                    p.setStyle(Paint.Style.FILL);
                    c.drawCircle(cx, iconCy - s * 0.40f, s * 0.45f, p);
                    Paint body = new Paint(p);
                    body.setStyle(Paint.Style.STROKE);
                    body.setStrokeWidth(Ui.dp(getContext(), 1.8f));
                    float aw = s * 0.75f;
                    float atop = iconCy + s * 0.15f, abot = iconCy + s * 1.25f;
                    // Starting at 180 degrees and sweeping 180 clockwise traces the upper half of
                    // the oval, giving rounded shoulders under the head.
                    c.drawArc(new RectF(cx - aw, atop, cx + aw, abot), 180, 180, false, body);
                    break;
                }
            }
            // With center alignment, cx centers the label, and its baseline sits 7dp above the
            // tab's bottom.
            c.drawText(LABELS[index], cx, h - Ui.dp(getContext(), 7), tp);
        }
    }
}
