/*
 * Shows the signed-in user's subscriptions in a bottom sheet, one card per subscription, and opens
 * a detail dialog when a card is tapped. onCreate builds the sheet (a header with title, count and
 * close button above a scrolling list), anchors it to the bottom of a full-window transparent
 * container and then calls load. load either shows a sign-in hint or fetches the list on a
 * background thread and hands the result to render on the UI thread via act. render fills listBox
 * with cards from subRow, and each card's detail callback reloads this list and then notifies cb.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「我的订阅」底部弹窗：列出订阅，点击条目打开详情弹窗。
 */
public class SubsDialog extends SheetDialog {

    /**
     * Called after a detail dialog reports a change, so whoever opened this sheet can refresh too;
     * cb may be null and is checked before use.
     */
    public interface OnChanged { void onChanged(); }

    /**
     * Kept apart from the dialog context because load posts its result back with act.runOnUiThread
     * and detail dialogs are built with it.
     */
    private final Activity act;
    private final OnChanged cb;
    /**
     * listBox and countLabel are created in onCreate, so load and render rely on onCreate having
     * run first.
     */
    private LinearLayout listBox;
    private TextView countLabel;

    public SubsDialog(Activity act, OnChanged cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act;
        this.cb = cb;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Context ctx = getContext();

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        LinearLayout sheet = Ui.column(ctx);
        sheet.setBackground(Ui.roundTop(ctx, Color.WHITE, 20));
        sheet.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 12));

        // 标题
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.text(ctx, "我的订阅", 16.5f, 0xFF16181D, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        countLabel = Ui.text(ctx, "", 11f, 0xFF9CA3AF, false);
        head.addView(countLabel);
        TextView close = Ui.text(ctx, "✕", 17, 0xFF9CA3AF, false);
        close.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6));
        close.setOnClickListener(v -> dismiss());
        head.addView(close);
        sheet.addView(head);

        // 列表（滚动）
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        // Height is fixed at 62% of the screen, e.g. a 2000px-tall
        // screen gives a 1240px list area, so a long list scrolls inside the sheet instead of
        // growing it.
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(MATCH_PARENT,
                (int)(dm.heightPixels * 0.62));
        svp.topMargin = Ui.dp(ctx, 8);
        sheet.addView(sv, svp);
        listBox = Ui.column(ctx);
        sv.addView(listBox);

        FrameLayout wrap = new FrameLayout(ctx);
        // The sheet wraps its content and sits at the bottom of a container that fills the window
        // (setLayout(MATCH_PARENT, MATCH_PARENT) below), so the dimmed area above it is the rest
        // of the window.
        wrap.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(wrap);
        registerSheet(sheet);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.32f);
            // From API 30 the window no longer fits system bars, so the insets listener below is
            // what keeps the sheet's content above the navigation bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                w.setDecorFitsSystemWindows(false);
                Ui.clearNav(w);
            }
        }

        // 让内容避开系统导航栏（sheet 是底部弹窗）
        sheet.setOnApplyWindowInsetsListener((vv, insets) -> {
            int nav = 0;
            try {
                // nav stays 0 if reading the insets throws.
                nav = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom();
            } catch (Throwable ignored) {}
            // Padding is rebuilt from the base values each time rather than added to the current
            // padding, so repeated inset passes do not pile up; e.g. a 48px nav bar gives a bottom
            // padding of 12dp plus 48px.
            sheet.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 12) + nav);
            return insets;
        });
        // Posting defers the request until after the content is set, so the listener above gets a
        // pass.
        wrap.post(wrap::requestApplyInsets);

        load();
    }

    private void load() {
        // Signed out: only the hint is shown, no request is made and countLabel keeps its current
        // text.
        if (!Api.loggedIn()) {
            listBox.removeAllViews();
            TextView h = Ui.text(getContext(), "请先登录后查看订阅", 12.5f, 0xFF9CA3AF, false);
            h.setGravity(Gravity.CENTER);
            h.setPadding(0, Ui.dp(getContext(), 30), 0, Ui.dp(getContext(), 30));
            listBox.addView(h);
            return;
        }
        // The request runs off the UI thread; render must run on it because it touches views.
        new Thread(() -> {
            Api.Res r = Api.get(getContext(), "/api/subscriptions");
            act.runOnUiThread(() -> render(r));
        }).start();
    }

    private void render(Api.Res r) {
        Context ctx = getContext();
        listBox.removeAllViews();
        // On failure the list is cleared and the server's error text, or a fallback message when
        // it is empty, is toasted; countLabel is left as it was.
        if (!r.ok || r.data == null) {
            Toast.makeText(ctx, r.error.length() > 0 ? r.error : "加载失败", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONArray arr = r.data.optJSONArray("subs");
        // A missing "subs" array counts as empty, so the label reads "0 个" and the empty-state
        // hint is shown.
        int n = arr == null ? 0 : arr.length();
        countLabel.setText(n + " 个");
        if (n == 0) {
            TextView e = Ui.text(ctx, "还没有订阅。先在上面算出方案，再点「订阅该方案」。", 12f, 0xFF9CA3AF, false);
            e.setGravity(Gravity.CENTER);
            e.setLineSpacing(Ui.dp(ctx, 3), 1);
            e.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 36), Ui.dp(ctx, 10), Ui.dp(ctx, 36));
            listBox.addView(e);
            return;
        }
        for (int i = 0; i < n; i++) {
            JSONObject s = arr.optJSONObject(i);
            // Entries that are not objects are skipped, so the count label counts them even though
            // no card is drawn.
            if (s == null) continue;
            listBox.addView(subRow(ctx, s));
        }
    }

    private View subRow(Context ctx, JSONObject s) {
        // With no "stats" object all three counts read 0, so the ride line shows 0/0 and the
        // skipped part is left out.
        JSONObject st = s.optJSONObject("stats");
        int actual = st == null ? 0 : st.optInt("actualTotal");
        int planned = st == null ? 0 : st.optInt("plannedTotal");

        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.roundStroke(ctx, Color.WHITE, 12, 0xFFEDEEF1, 1));
        int pad = Ui.dp(ctx, 12);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.bottomMargin = Ui.dp(ctx, 8);
        card.setLayoutParams(cp);

        LinearLayout top = Ui.row(ctx);
        top.addView(Ui.text(ctx, s.optString("from") + " ↔ " + s.optString("to"), 14f, 0xFF16181D, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Only the statuses "expired" and "finished" give the red ended badge; any other value, or
        // none, shows the green in-progress badge.
        boolean ended = "expired".equals(s.optString("status")) || "finished".equals(s.optString("status"));
        TextView st2 = Ui.text(ctx, ended ? "已结束" : "进行中", 9.5f, ended ? Ui.RED : Ui.GREEN, true);
        st2.setBackground(Ui.round(ctx, ended ? 0xFFFDECEE : 0xFFE9F7F1, 7));
        st2.setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 2), Ui.dp(ctx, 6), Ui.dp(ctx, 2));
        top.addView(st2);
        card.addView(top);

        // planTotal is cut to an int, e.g. 45.9 shows ¥45; a missing value reads as NaN and casts
        // to 0.
        String planLine = s.optString("planLabel") + " ¥" + (int) s.optDouble("planTotal")
                + " · 实坐 " + actual + "/" + planned + " 次";
        int sk = st == null ? 0 : st.optInt("skippedTotal");
        if (sk > 0) planLine += " · 漏乘 " + sk;
        TextView plan = Ui.text(ctx, planLine, 10.5f, 0xFF6B7280, false);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pp.topMargin = Ui.dp(ctx, 4);
        card.addView(plan, pp);

        // autoRenew defaults to false, so its tag is left out when absent, while notifyEnabled
        // defaults to true, so a missing field reads as mail on.
        String meta = s.optString("startDate") + " 激活 · 至 " + s.optString("windowEnd")
                + (s.optBoolean("autoRenew") ? " · 自动续订" : "")
                + (s.optBoolean("notifyEnabled", true) ? " · 邮件开" : " · 邮件关");
        TextView mt = Ui.text(ctx, meta, 10f, 0xFF9CA3AF, false);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        mp.topMargin = Ui.dp(ctx, 2);
        card.addView(mt, mp);

        // The callback reloads this list before notifying cb, so the sheet and its opener both
        // reflect the change.
        card.setOnClickListener(v ->
                new SubDetailDialog(act, s.optString("id"), () -> { load(); if (cb != null) cb.onChanged(); }).show());
        return card;
    }
}
