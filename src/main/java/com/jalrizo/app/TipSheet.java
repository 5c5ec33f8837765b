/*
 * Builds and shows a bottom-sheet dialog that explains one part of the plan page, and a string key
 * picks the title and body. open constructs the dialog and calls showSheet at once. showSheet
 * builds a full-screen backdrop and anchors a scrolling panel to its bottom edge; the panel holds
 * a header, a key-specific body and an OK button. Body strings pass through rich and md, which
 * turn text between pairs of ** into bold spans. The timeline key also gets a colour legend from
 * legend, legendCell and swatch, and colours branch on Ui.dark each time a view is built.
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

/** 计划页说明浮窗：底部抽屉 + 标题 + 图例/条目。 */
public final class TipSheet extends Dialog {

    /**
     * Badge tones are plain ints that item passes to toneBg and toneFg; any value other than the
     * first three falls through to the gray colours.
     */
    private static final int TONE_RED = 0, TONE_BLUE = 1, TONE_AMBER = 2, TONE_GRAY = 3;
    /**
     * Compared with equals against literal keys in title and buildBody, so a null or unknown key
     * is not an error: it gets the fallback title and an empty body.
     */
    private final String key;

    /**
     * Private, so open is the only way in, and callers keep no reference to the dialog.
     */
    private TipSheet(Activity activity, String key) {
        super(activity);
        this.key = key;
    }

    public static void open(Activity activity, String key) {
        new TipSheet(activity, key).showSheet();
    }

    private void showSheet() {
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context ctx = getContext();

        FrameLayout backdrop = new FrameLayout(ctx);
        backdrop.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Taps that land outside the sheet hit the backdrop and close the dialog.
        backdrop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });

        final ScrollView sv = new ScrollView(ctx);
        sv.setFillViewport(true);
        sv.setBackground(Ui.roundTop(ctx, Ui.CARD, 18));
        // Being clickable, the scroll view consumes taps on the sheet itself, so they never reach
        // the backdrop's dismiss listener.
        sv.setClickable(true);
        // Full width, wrap-content height, pinned to the bottom: the sheet is only as tall as its
        // content until the post below caps it.
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sheetLp.gravity = Gravity.BOTTOM;
        backdrop.addView(sv, sheetLp);

        LinearLayout panel = Ui.column(ctx);
        int hp = Ui.dp(ctx, 18);
        panel.setPadding(hp, Ui.dp(ctx, 16), hp, Ui.dp(ctx, 18));
        panel.addView(buildHead());
        buildBody(panel);
        // The OK button is added after buildBody so it always sits under the key-specific content.
        panel.addView(buildOk(), okLp());
        sv.addView(panel);

        // The backdrop, not the scroll view, becomes the content, so the dialog covers the whole
        // window and the sheet floats at its bottom.
        setContentView(backdrop);
        Ui.sheetWindow(getWindow(), sv, 0, 0, 0, 0);
        show();
        // Posted so it runs after layout, when getHeight reflects the wrap-content measurement;
        // read earlier, the height would still be 0.
        sv.post(new Runnable() {
            public void run() {
                // The cap is 76% of the display height, e.g. a 2000-pixel-tall display gives
                // (int)(2000 × 0.76) = 1520; taller content then scrolls inside the sheet.
                int cap = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.76f);
                if (sv.getHeight() > cap) {
                    ViewGroup.LayoutParams lp = sv.getLayoutParams();
                    lp.height = cap;
                    sv.setLayoutParams(lp);
                }
            }
        });
    }

    private View buildHead() {
        Context ctx = getContext();
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the title take all remaining width, which keeps the close
        // glyph at the right edge.
        row.addView(Ui.text(ctx, title(), 16, Ui.INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = Ui.text(ctx, "×", 22, Ui.FAINT, false);
        close.setGravity(Gravity.CENTER);
        close.setPadding(Ui.dp(ctx, 6), 0, Ui.dp(ctx, 6), 0);
        // Same action as the backdrop and the OK button: each of the three closes the sheet.
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });
        row.addView(close);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 4);
        row.setLayoutParams(lp);
        return row;
    }

    private View buildOk() {
        Context ctx = getContext();
        TextView ok = Ui.text(ctx, "知道了", 13.5f, Ui.INK, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(Ui.round(ctx, Ui.dark ? 0xFF2B2E34 : Ui.SOFT, 11));
        ok.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { dismiss(); } });
        return ok;
    }

    private LinearLayout.LayoutParams okLp() {
        // Fixed button height; the width matches the panel.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(getContext(), 42));
        lp.topMargin = Ui.dp(getContext(), 14);
        return lp;
    }

    private String title() {
        // Keys not listed here get the generic fallback title.
        if ("hero".equals(key)) return "规划结论";
        if ("timeline".equals(key)) return "一年时间轴";
        if ("tickets".equals(key)) return "开卡日程";
        if ("seg".equals(key)) return "执行分段";
        if ("sub".equals(key)) return "订阅";
        if ("setup".equals(key)) return "通勤设定";
        return "说明";
    }

    /**
     * Each branch adds its views straight into panel in display order. An unknown key adds
     * nothing, so the sheet shows only the header and the OK button.
     */
    private void buildBody(LinearLayout panel) {
        if ("timeline".equals(key)) {
            panel.addView(para("色带按月内每一天铺开，一天一小格。颜色只有下面这几种："));
            // Ten code/label pairs; legend lays them out two per row, giving five rows. Each code
            // must match a branch in swatch, or the cell gets the outline fallback.
            panel.addView(legend(new String[][] {
                    {"start", "开卡日"}, {"tk", "用卡乘车"}, {"tk0", "卡内未乘车"},
                    {"cd", "已有次卡"}, {"cd0", "已有卡未乘车"}, {"cs", "按次"},
                    {"lv", "请假"}, {"hl", "周末"}, {"dot", "法定假日"}, {"no", "不乘车"}}));
            // The first argument is the badge text shown in item's small square, and the tone
            // picks its colours.
            panel.addView(item("月", TONE_BLUE, "**点月份**展开这个月的日历，再点一次收起。"));
            panel.addView(item("日", TONE_RED, "**点某一天**看详情：计划几次、怎么扣、实付多少，也能直接**标为请假**。"));
            panel.addView(item("筛", TONE_GRAY, "上方 **全部 / 用卡 / 按次 / 请假 / 假期** 只看某一类：其余日子直接不显示，只留这一类。"));
            panel.addView(item("避", TONE_AMBER, "买卡窗口会自动避开整周不坐车的长假：那几天按次 0 次就是 0 元，而窗口里空转等于白亏次数。"));
        } else if ("hero".equals(key)) {
            panel.addView(para("金额 = **购卡支出** + **按次实付**，已经买过的卡不重复计入。"));
            panel.addView(item("31", TONE_RED, "**计次票有效期：**自激活当日及之后 **30 个自然日**（共 31 天）运营时段内有效 —— 比如 12/1 激活可用到 12/31 收班。不与满额优惠同享。"));
            panel.addView(item("90", TONE_AMBER, "**满额优惠：**自然月累计满 **90 元**后 9 折，次月清零。"));
            panel.addView(item("省", TONE_GRAY, "「比全程按次省」是与一张卡都不买、全靠满额优惠的对照。"));
        } else if ("tickets".equals(key)) {
            panel.addView(para("按规划买卡的时间表，含票种、价格、可用至哪天、覆盖多少次。"));
            panel.addView(item("票", TONE_RED, "每行一张卡，**开卡日**是这张卡激活的那天，后面跟着它覆盖的区间。"));
            panel.addView(item("余", TONE_AMBER, "「**余量**」是这张卡到期前没用完、会作废的次数。系统会通过换小套餐、挪开卡日把作废量压到最低，但不能完全避免。"));
        } else if ("seg".equals(key)) {
            panel.addView(para("按时间顺序执行：哪几天先按次、哪天开卡、这张卡用到哪天。"));
            panel.addView(item("序", TONE_BLUE, "从上往下一段一段执行，段与段之间不重叠。"));
            panel.addView(item("变", TONE_AMBER, "记录漏乘或多乘后，这张表会立刻重排，开卡日可能前后移动。"));
        } else if ("sub".equals(key)) {
            panel.addView(item("邮", TONE_RED, "订阅后系统每天核对一次计划，**开卡日前一天**发邮件提醒你买卡。"));
            panel.addView(item("移", TONE_BLUE, "你记录漏乘或多乘，下一次开卡日会自动前移或后移。"));
            panel.addView(item("期", TONE_GRAY, "计划周期结束后需要重新订阅。"));
        } else if ("setup".equals(key)) {
            panel.addView(para("按 **工作日 / 周末 / 假日 / 调休** 四类分别设置每天坐几次，节假日与调休按国务院公布的安排自动切换。"));
            panel.addView(item("站", TONE_BLUE, "**通勤区间：**点起终点可以直接换站，选好会自动向官方接口查一次票价。"));
            panel.addView(item("假", TONE_BLUE, "**每月请假：**在时间轴上展开任意一个月，底部可以填这个月大概请几天假，那几天按不乘车算，开卡日会跟着重排。"));
            panel.addView(item("卡", TONE_RED, "**已激活的次卡**按已付款处理，只把剩余次数和到期日纳入计算，不重复计钱。"));
        }
    }

    private View para(String text) {
        Context ctx = getContext();
        TextView tv = rich(text);
        // Extra line spacing is added on top of the normal spacing (multiplier 1), which keeps
        // multi-line paragraphs readable.
        tv.setLineSpacing(Ui.dp(ctx, 3), 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 10);
        tv.setLayoutParams(lp);
        return tv;
    }

    /** 图例：每行两格，每格一个色块加说明；奇数个时末格留空。 */
    private View legend(String[][] cells) {
        Context ctx = getContext();
        LinearLayout box = Ui.column(ctx);
        box.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 11), Ui.dp(ctx, 12), Ui.dp(ctx, 5));
        box.setBackground(Ui.round(ctx, Ui.dark ? 0xFF1F2228 : Ui.BG, 12));
        // Steps by two and takes cells[i] and cells[i + 1]. With 10 cells, i runs 0, 2, 4, 6, 8,
        // so there are five full rows and the else branch is never taken.
        for (int i = 0; i < cells.length; i += 2) {
            LinearLayout r = Ui.row(ctx);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.addView(legendCell(cells[i][0], cells[i][1]),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (i + 1 < cells.length)
                r.addView(legendCell(cells[i + 1][0], cells[i + 1][1]),
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            else
                r.addView(new View(ctx), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = Ui.dp(ctx, 6);
            r.setLayoutParams(lp);
            box.addView(r);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 12);
        box.setLayoutParams(lp);
        return box;
    }

    /**
     * k picks the swatch colour and label is the caption. setSingleLine keeps the captions in both
     * columns on one line.
     */
    private View legendCell(String k, String label) {
        Context ctx = getContext();
        LinearLayout row = Ui.row(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(swatch(k));
        TextView tv = Ui.text(ctx, label, 12, Ui.SUB, false);
        tv.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.leftMargin = Ui.dp(ctx, 7);
        row.addView(tv, lp);
        return row;
    }

    /** 图例色块：按类别取底色或描边，法定假日额外叠一个中心圆点。 */
    private View swatch(String k) {
        Context ctx = getContext();
        FrameLayout box = new FrameLayout(ctx);
        int s = Ui.dp(ctx, 15);
        View cell = new View(ctx);
        int day0 = Ui.dark ? 0xFF3B434F : 0xFFBDC5D1;
        // Keys are matched in order. "hl" and "dot" share the same fill, and every key not listed,
        // including "no", falls through to the outline-only cell.
        if ("start".equals(k)) cell.setBackground(Ui.roundStroke(ctx, Ui.RED, 3, 0xF7FFFFFF, 2));
        else if ("tk".equals(k))
            cell.setBackground(Ui.round(ctx, Ui.RED, 3));
        else if ("tk0".equals(k))
            cell.setBackground(Ui.round(ctx, Ui.dark ? 0xFF3A2226 : 0xFFF7D2D7, 3));
        else if ("cd".equals(k))
            cell.setBackground(Ui.round(ctx, 0xFFE8A33D, 3));
        else if ("cd0".equals(k))
            cell.setBackground(Ui.round(ctx, Ui.dark ? 0xFF3D3020 : 0xFFFBEFD9, 3));
        else if ("cs".equals(k))
            cell.setBackground(Ui.round(ctx, 0xFFF0A6B1, 3));
        else if ("lv".equals(k))
            cell.setBackground(Ui.round(ctx, 0xFF6F7BF7, 3));
        else if ("dot".equals(k) || "hl".equals(k))
            cell.setBackground(Ui.round(ctx, day0, 3));
        else cell.setBackground(Ui.roundStroke(ctx, Color.TRANSPARENT, 3, Ui.FAINT, 0.9f));
        box.addView(
                cell, new FrameLayout.LayoutParams(s, s, Gravity.CENTER_VERTICAL));
        // 法定假日：在色块中央叠一个小圆点，暗色下降低不透明度
        if ("dot".equals(k)) {
            View leave = new View(ctx);
            leave.setBackground(Ui.circle(ctx, Ui.dark ? 0x8CFFFFFF : 0xD9FFFFFF));
            int dotPx = Ui.dp(ctx, 4);
            FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dotPx, dotPx, Gravity.CENTER_VERTICAL);
            // The gravity only centres the dot vertically, so this left margin of half the
            // leftover width centres it horizontally inside the s × s box.
            dotLp.leftMargin = (s - dotPx) / 2;
            box.addView(leave, dotLp);
        }
        // The outer box is fixed to the same s × s size, so every legend cell lines up whatever
        // its key.
        box.setLayoutParams(new LinearLayout.LayoutParams(s, s));
        return box;
    }

    /** 说明条目：左侧带色小方标，右侧为正文。 */
    private View item(String num, int tone, String text) {
        Context ctx = getContext();
        LinearLayout row = Ui.row(ctx);
        // Top gravity plus the badge's top margin keep the badge level with the first text line
        // when the body wraps.
        row.setGravity(Gravity.TOP);
        TextView n = Ui.text(ctx, num, 10, toneFg(tone), true);
        n.setGravity(Gravity.CENTER);
        n.setBackground(Ui.round(ctx, toneBg(tone), 6));
        LinearLayout.LayoutParams nLp = new LinearLayout.LayoutParams(Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        nLp.topMargin = Ui.dp(ctx, 3);
        row.addView(n, nLp);
        TextView tv = rich(text);
        tv.setLineSpacing(Ui.dp(ctx, 3), 1f);
        LinearLayout.LayoutParams tLp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tLp.leftMargin = Ui.dp(ctx, 9);
        row.addView(tv, tLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(ctx, 10);
        row.setLayoutParams(lp);
        return row;
    }

    private int toneBg(int tone) {
        // Each tone pairs a background here with a foreground in toneFg; both branch on Ui.dark,
        // so badges follow the theme at build time.
        if (tone == TONE_RED) return Ui.dark ? 0xFF3A2226 : Ui.RED_SOFT;
        if (tone == TONE_BLUE) return Ui.dark ? 0xFF2A2C38 : Ui.BLUE_SOFT;
        if (tone == TONE_AMBER) return Ui.dark ? 0xFF3D3020 : 0xFFFDF4E4;
        return Ui.dark ? 0xFF2B2E34 : Ui.SOFT;
    }

    private int toneFg(int tone) {
        if (tone == TONE_RED) return Ui.dark ? 0xFFFF8F9D : Ui.RED;
        if (tone == TONE_BLUE) return Ui.dark ? 0xFFA3ADFF : 0xFF4356C4;
        if (tone == TONE_AMBER) return Ui.dark ? 0xFFE8B563 : 0xFFB7791F;
        return Ui.SUB;
    }

    /** 说明文案：**双星**按正文原色加粗。 */
    private TextView rich(String s) {
        // Created with empty text and then given the spanned result of md, so the bold spans keep
        // the colour and size set by this call.
        TextView tv = Ui.text(getContext(), "", 12.5f, Ui.SUB, false);
        tv.setText(md(s));
        return tv;
    }

    /**
     * Splits on each "**" and toggles bold between them. For "a **b** c": " a " is plain, "b" is
     * bold, and " c" is plain. An odd count leaves the text after the last "**" bold to the end.
     * An empty string returns an empty builder.
     */
    private static CharSequence md(String s) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        boolean bold = false;
        int i = 0;
        while (i < s.length()) {
            int j = s.indexOf("**", i);
            String part = (j < 0) ? s.substring(i) : s.substring(i, j);
            int start = out.length();
            out.append(part);
            // Empty segments, such as those from "****", get no span, so zero-length spans are
            // never added.
            if (bold && part.length() > 0)
                out.setSpan(new StyleSpan(Typeface.BOLD), start, out.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (j < 0) break;
            bold = !bold;
            // Skips the two marker characters, so they never appear in the output. A trailing "**"
            // makes i equal the length and ends the loop.
            i = j + 2;
        }
        return out;
    }
}
