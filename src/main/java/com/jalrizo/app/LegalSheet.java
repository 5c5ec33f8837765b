/*
 * Shows a bottom-sheet dialog with three legal texts, switched by a row of tabs, over a dimmed
 * full-screen window. The index cur picks both the tab label and the JSON key, and paintTabs and
 * paintBody rebuild their views from it on every switch. showSheet builds the views, shows the
 * dialog and paints the built-in fallback text first. A background thread then fetches /api/legal
 * and, on the UI thread, stores the result in legal and repaints, so the remote text replaces the
 * fallback only if it arrives.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 法律条款底部弹板：用户协议 / 隐私政策 / 免责声明，顶部分段切换、渲染滚动。
 * 优先用 /api/legal，取不到则显示「离线精简稿」。
 * 调用：LegalSheet.open(activity)，或 open(activity, 初始条款下标 0..2)。
 */
public final class LegalSheet extends Dialog {

    /**
     * Parallel to KEYS: the same index gives a tab's label and its JSON key, and the clamp in open
     * assumes exactly three entries.
     */
    private static final String[] TABS = {"用户协议", "隐私政策", "免责声明"};
    private static final String[] KEYS = {"terms", "privacy", "disclaimer"};

    private final Activity act;
    private int cur = 0;
    /**
     * Written only on the UI thread inside loadRemote, so paintBody reads it without locking.
     */
    private JSONObject legal; // /api/legal 返回的 doc（可空，走离线稿）
    private LinearLayout tabsRow;
    private LinearLayout body;

    /**
     * Private, so instances come only from open(), which always goes through showSheet.
     */
    private LegalSheet(Activity a) { super(a); act = a; }

    public static void open(Activity a) { new LegalSheet(a).showSheet(); }

    public static void open(Activity a, int initIdx) {
        LegalSheet s = new LegalSheet(a);
        // Clamps out-of-range indexes: 5 becomes 2 and -1 becomes 0.
        s.cur = Math.max(0, Math.min(2, initIdx));
        s.showSheet();
    }

    private void showSheet() {
        // Must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context c = getContext();

        FrameLayout root = new FrameLayout(c);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Tapping the dimmed area outside the card closes the sheet.
        root.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });

        LinearLayout card = Ui.column(c);
        card.setBackground(Ui.round(c, Ui.CARD, 20));
        card.setPadding(Ui.dp(c, 18), Ui.dp(c, 14), Ui.dp(c, 18), 0);
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        card.setLayoutParams(cp);
        // The empty listener consumes taps on the card so they never reach root and dismiss the
        // sheet.
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { /* absorb */ } });

        // 标题行
        LinearLayout head = Ui.row(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView t = Ui.text(c, "法律条款", 16, Ui.INK, true);
        // Zero width with weight 1 lets the title fill the row and pushes the close button to the
        // right edge.
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = Ui.text(c, "关闭", 12.5f, Ui.FAINT, false);
        close.setPadding(Ui.dp(c, 10), Ui.dp(c, 4), Ui.dp(c, 2), Ui.dp(c, 4));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });
        head.addView(close);
        card.addView(head);

        // 分段切换
        tabsRow = Ui.row(c);
        LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        trp.topMargin = Ui.dp(c, 12);
        tabsRow.setLayoutParams(trp);
        card.addView(tabsRow);
        // tabsRow must be assigned before this call, since paintTabs clears and fills it.
        paintTabs();

        // 正文滚动区
        ScrollView sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        // Fixed 420dp height, so long texts scroll inside the card instead of growing it.
        LinearLayout.LayoutParams svp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(c, 420));
        svp.topMargin = Ui.dp(c, 10);
        sv.setLayoutParams(svp);
        body = Ui.column(c);
        body.setPadding(0, Ui.dp(c, 4), 0, Ui.dp(c, 20));
        sv.addView(body);
        card.addView(sv);

        root.addView(card);
        setContentView(root);
        Window w = getWindow();
        if (w != null) {
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A transparent window background lets the card's rounded background show, with the
            // dim behind it.
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setDimAmount(0.45f);
        }
        // body already exists here, so paintBody can fill it at once and loadRemote can repaint
        // later.
        show();
        paintBody();
        loadRemote();
    }

    private void paintTabs() {
        tabsRow.removeAllViews();
        for (int i = 0; i < TABS.length; i++) {
            final int idx = i;
            // The selected tab gets white text on the highlight fill, and the others get muted
            // text on a soft fill.
            TextView tab = Ui.text(ctx(), TABS[i], 12.5f, i == cur ? Color.WHITE : Ui.SUB, true);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(Ui.dp(ctx(), 12), Ui.dp(ctx(), 7), Ui.dp(ctx(), 12), Ui.dp(ctx(), 7));
            tab.setBackground(Ui.round(ctx(), i == cur ? Ui.RED : Ui.SOFT, 10));
            // Zero width with weight 1 gives the three tabs equal widths.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i > 0) p.leftMargin = Ui.dp(ctx(), 6);
            tab.setLayoutParams(p);
            tab.setOnClickListener(new View.OnClickListener() {
                // Sets cur first, because both repaints read it.
                public void onClick(View v) { cur = idx; paintTabs(); paintBody(); }
            });
            tabsRow.addView(tab);
        }
    }

    private void paintBody() {
        body.removeAllViews();
        // optString gives "" for a missing key, so a key absent from the remote doc also falls
        // back.
        String md = (legal != null) ? legal.optString(KEYS[cur], "") : "";
        if (md == null || md.length() == 0) md = fallback(KEYS[cur]);
        body.addView(mdView(ctx(), md));
    }

    /** 把 markdown 转成带样式的 TextView：## / # 标题整行加粗；- / · 列点；去掉 **粗体** 标记；\n 分行。 */
    static TextView mdView(Context c, String md) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        // String.split drops trailing empty strings, so blank lines at the end of the text are
        // lost.
        String[] lines = md.split("\n");
        for (int li = 0; li < lines.length; li++) {
            // Trimming first lets indented markers such as "  - item" still match the prefix
            // checks.
            String raw = lines[li].trim();
            boolean head = false;
            String s = raw;
            // A heading keeps only its text: "## 1. 服务内容" becomes "1. 服务内容" and is set in bold.
            if (s.startsWith("## ")) { head = true; s = s.substring(3); }
            else if (s.startsWith("# ")) { head = true; s = s.substring(2); }
            else if (s.startsWith("- ") || s.startsWith("· ")) { s = "• " + s.substring(2); }
            int start = sb.length();
            // The non-greedy match strips markers pair by pair: "a **b** c **d**" becomes "a b c
            // d". Bold spans are added only for headings.
            s = s.replaceAll("\\*\\*(.+?)\\*\\*", "$1");
            sb.append(s);
            // The span stops before the appended newline, and an empty heading gets no span.
            if (head && s.length() > 0) sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Every line, including the last, ends with a newline.
            sb.append("\n");
        }
        TextView tv = Ui.text(c, "", 12, Ui.SUB, false);
        tv.setText(sb);
        tv.setLineSpacing(Ui.dp(c, 3), 1f);
        return tv;
    }

    /** 离线精简稿（取不到远端条款时保底） */
    private static String fallback(String key) {
        // Any key other than terms or privacy returns the disclaimer text.
        if ("terms".equals(key))
            return "# 用户协议（离线精简版）\n"
                 + "本软件为个人开发的地铁费用测算工具，与上海地铁官方无关。\n"
                 + "## 1. 服务内容\n票价与换乘查询、计次票比较、长期乘车计划与提醒。\n"
                 + "## 2. 账号\n注册需真实邮箱；请自行保管密码。\n"
                 + "## 3. 数据\n你录入的计划与记录归你所有，仅在提供服务所必需范围内存储。\n"
                 + "## 4. 注销\n可在「账号安全 → 注销账号」发起注销：7 天冷静期内可撤销，届满后全部数据永久删除。\n"
                 + "## 5. 责任\n测算结果仅供参考，实际票价与规则以地铁运营方为准。\n"
                 + "完整版请联网后查看，或访问官网法律说明页。";
        if ("privacy".equals(key))
            return "# 隐私政策（离线精简版）\n"
                 + "## 1. 收集\n邮箱、加密口令、昵称头像、你录入的乘车计划与记录。\n"
                 + "不收集通讯录、定位等与服务无关的信息。\n"
                 + "## 2. 使用\n仅用于提供测算与提醒服务，不用于广告，不出售给第三方。\n"
                 + "## 3. 存储\n数据存于自建服务器，口令经加盐散列保存。\n"
                 + "## 4. 你的权利\n可查阅、更正、删除数据；可在设置中注销账号（7 天冷静期，届满永久删除）。\n"
                 + "完整版请联网后查看。";
        return "# 免责声明（离线精简版）\n"
             + "1. 本软件为个人非官方工具，与上海地铁运营方无隶属或合作关系。\n"
             + "2. 票价与规则以地铁运营方公布为准；测算误差不承担责任。\n"
             + "3. 开卡建议属参考信息，不构成购买建议。\n"
             + "4. 提醒尽力送达但不保证必达。\n"
             + "5. 因不可抗力导致的服务中断，在法律允许范围内免除责任。\n"
             + "完整版请联网后查看。";
    }

    /** 异步拉 /api/legal；取到就替换正文 */
    private void loadRemote() {
        // Runs the network call off the UI thread, since the dialog is already showing.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Api.Res r = Api.get(act, "/api/legal");
                    // On failure or empty data, returns without touching the views, so the
                    // fallback stays.
                    if (!r.ok || r.data == null) return;
                    final JSONObject doc = r.data;
                    // Both the assignment to legal and the repaint run on the UI thread, because
                    // views may only change there.
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            legal = doc;
                            if (body != null) paintBody();
                        }
                    });
                } catch (Throwable ig) { /* 离线保底稿已在显示 */ }
            }
        }).start();
    }

    /**
     * Returns the dialog's context, used by the tab and body painting.
     */
    private Context ctx() { return getContext(); }
}
