/*
 * The subscription dashboard of MainActivity's tab 1, built from the reply of
 * GET /api/subscriptions/{id} ({sub, stats, daily, tickets, daysLeft, expired}). It shows the
 * subscription card with the ticket in use, the notify and auto-renew switches, a filter bar over
 * a month-by-month ride calendar, a detail box for a tapped month or day, and the actions:
 * report a day off, mark a ticket as activated, remove a record and unsubscribe. Each action is
 * one request in a SubHomeView$N class; its $N$1 shows success and $N$2 or SubHomeView$7$1
 * failure, and Cb tells MainActivity to reload.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 订阅看板。 */
public class SubHomeView extends ScrollView {

    /** 订阅有变化（重排、删除记录、取消订阅）时让宿主重新加载。 */
    public interface Cb {
        /**
         * Only onChanged must be implemented. onRemoved and onDelete fall back to it, so every
         * kind of change ends in the same reload unless a host overrides them.
         */
        void onChanged();
        default void onRemoved() { onChanged(); }
        default void onDelete() { onChanged(); }
    }

    /**
     * Each pair is {value kept in filter and compared by match, label shown on the chip}.
     */
    private static final String[][] FILTERS = {{"all", "全部"}, {"ticket", "套票"}, {"cash", "按次"}, {"leave", "请假"}};

    final Activity act;
    /**
     * data is the whole dashboard reply. sub is its sub object, or an empty JSONObject when the
     * reply has none, so later optString and optBoolean calls on sub never meet null.
     */
    final JSONObject data, sub;
    final Cb cb;
    /** 日历筛选：all / ticket / cash / leave。 */
    String filter = "all";
    private final LinearLayout filterBar, calBox, detailBox;
    /**
     * hider wraps detailBox and is the end action of the close-button fade. The chip, month-header
     * and day-cell listeners all receive it, and it is given this view through st so they can call
     * back here.
     */
    private final SubHomeView$8 hider;

    public SubHomeView(Activity act, JSONObject data, Cb cb) {
        super(act);
        this.act = act;
        this.data = data;
        JSONObject s = data.optJSONObject("sub");
        this.sub = s == null ? new JSONObject() : s;
        this.cb = cb;
        LinearLayout page = Ui.column(act);
        int p = Ui.dp(act, 16);
        page.setPadding(p, p, p, p);
        // A ScrollView takes a single child, so everything is added to page.
        addView(page);

        page.addView(Ui.text(act, "我的订阅", 22, Ui.INK, true));
        page.addView(card());

        filterBar = Ui.row(act);
        page.addView(filterBar);
        calBox = Ui.column(act);
        page.addView(calBox);
        detailBox = Ui.column(act);
        detailBox.setVisibility(GONE);
        page.addView(detailBox);
        hider = new SubHomeView$8(detailBox);
        // st is set before refreshFilterBar and refreshCalendar hand hider to new listeners, so
        // any later click can already reach this view.
        hider.st = this;
        // Both refresh methods write into filterBar and calBox, so those fields have to be created
        // and attached first.
        refreshFilterBar();
        refreshCalendar();

        TextView manage = Forms.ghost(act, "报备 / 激活套票");
        manage.setOnClickListener(new SubHomeView$21(act, act, data, cb::onChanged));
        page.addView(manage);
        TextView detail = Forms.ghost(act, "订阅详情");
        detail.setOnClickListener(v -> new SubDetailDialog(act, sub.optString("id"), cb::onChanged).show());
        page.addView(detail);
        TextView cancel = Forms.ghost(act, "取消订阅");
        cancel.setOnClickListener(v -> new AlertDialog.Builder(act).setTitle("取消订阅")
                .setMessage("取消后不再提醒，也不会自动续订。确定？").setNegativeButton("算了", null)
                .setPositiveButton("确定取消", (d, w) -> new Thread(new SubHomeView$5(act, act, data, cb)).start()).show());
        page.addView(cancel);
    }

    private View card() {
        LinearLayout c = Forms.card(act);
        c.addView(Ui.text(act, sub.optString("from") + " ↔ " + sub.optString("to"), 17, Ui.INK, true));
        // For example, expired false with daysLeft 12 shows "剩余 12 天". When expired is true,
        // daysLeft is not shown.
        c.addView(Ui.text(act, sub.optString("planLabel") + " · " + (data.optBoolean("expired") ? "已结束" : "剩余 " + data.optInt("daysLeft") + " 天"), 12, Ui.SUB, false));
        JSONObject st = data.optJSONObject("stats");
        // The stats line appears only when the reply has a stats object.
        if (st != null) c.addView(Ui.text(act, "已乘 " + st.optInt("actualTotal") + " / 计划 " + st.optInt("plannedTotal") + " 次", 12, Ui.SUB, false));
        JSONObject t = activeCard(data);
        // t is null when no ticket's window covers today. Otherwise the usage comes from
        // usedInWindow, which is capped at the ticket's count: 23 rides on a 20-ride ticket show
        // 20/20.
        c.addView(Ui.text(act, t == null ? "当前按次乘车" : "在用：" + t.optString("label") + " · 已用 " + usedInWindow(data, t) + "/" + t.optInt("count"), 12, Ui.BLUE, true));
        c.addView(switchRow("乘车提醒", "notifyEnabled", true));
        c.addView(switchRow("到期自动续订", "autoRenew", false));
        return c;
    }

    private View switchRow(String title, String key, boolean def) {
        LinearLayout row = Ui.row(act);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(act, title, 14, Ui.INK, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The starting state comes from sub, or def when the key is absent: notify defaults to on,
        // auto-renew to off.
        ToggleSwitch sw = new ToggleSwitch(act, sub.optBoolean(key, def));
        if ("notifyEnabled".equals(key)) sw.setListener(new SubHomeView$2(act, act, sub, key, sw));
        else sw.setListener(new SubHomeView$3(act, act, sub, key, sw));
        row.addView(sw);
        return row;
    }

    void refreshFilterBar() {
        // The bar is cleared first so that rebuilding after a filter change does not stack a
        // second set of chips.
        filterBar.removeAllViews();
        for (String[] f : FILTERS) {
            TextView chip = Forms.chip(act, f[1]);
            // At most one chip is highlighted, namely the one whose value equals filter.
            boolean on = f[0].equals(filter);
            chip.setTextColor(on ? Color.WHITE : Ui.SUB);
            chip.setBackground(Ui.round(act, on ? Ui.RED : Ui.CHIP, 12));
            chip.setOnClickListener(new SubHomeView$8$1(hider, f[0]));
            filterBar.addView(chip);
        }
    }

    private boolean match(JSONObject d) {
        // The leave filter tests the leave flag only. ticket and cash compare the day's kind, and
        // any other filter value, including all, lets every day through.
        if ("leave".equals(filter)) return d.optBoolean("leave");
        if ("ticket".equals(filter) || "cash".equals(filter)) return filter.equals(d.optString("kind"));
        return true;
    }

    /** 按月分组的日历；月标题看整月汇总，格子看当天详情。 */
    void refreshCalendar() {
        calBox.removeAllViews();
        // LinkedHashMap keeps months, and days within a month, in the order daily lists them. A
        // repeated date replaces the earlier day object but keeps its first position.
        Map<String, Map<String, JSONObject>> months = new LinkedHashMap<>();
        JSONArray daily = data.optJSONArray("daily");
        for (int i = 0; daily != null && i < daily.length(); i++) {
            JSONObject d = daily.optJSONObject(i);
            // Only ten-character dates are used, because the month key takes characters 0 to 6 and
            // the cell label takes characters from index 8 on.
            if (d == null || d.optString("date").length() != 10) continue;
            String ym = d.optString("date").substring(0, 7);
            if (!months.containsKey(ym)) months.put(ym, new LinkedHashMap<>());
            months.get(ym).put(d.optString("date"), d);
        }
        for (Map.Entry<String, Map<String, JSONObject>> m : months.entrySet()) {
            // For example, key 2025-03 becomes "2025 年 03 月 ›".
            TextView head = Ui.text(act, m.getKey().replace("-", " 年 ") + " 月 ›", 14, Ui.INK, true);
            // The month's days are copied into a new ArrayList because showDayDetail takes a List.
            head.setOnClickListener(new SubHomeView$8$2(hider, m.getKey(), new ArrayList<>(m.getValue().values())));
            calBox.addView(head);
            LinearLayout row = null;
            int n = 0;
            for (JSONObject d : m.getValue().values()) {
                // n counts the cells in this month, and every seventh starts a new row. Thirty-one
                // days give rows of 7, 7, 7, 7 and 3. Rows follow list position, not weekday. row
                // is never null at the first add, since n starts at 0.
                if (n++ % 7 == 0) { row = Ui.row(act); calBox.addView(row); }
                String date = d.optString("date");
                boolean hit = match(d);
                // A day with planned 0 gets an empty second line under its day number.
                TextView cell = Ui.text(act, date.substring(8) + "\n" + (d.optInt("planned") > 0 ? d.optInt("planned") + "次" : ""), 11, hit ? Ui.INK : Ui.FAINT, false);
                cell.setGravity(Gravity.CENTER);
                // Non-matching days are greyed first. Among matching days, leave wins over ticket,
                // and everything else gets the plain row colour.
                int bg = !hit ? Ui.CHIP : d.optBoolean("leave") ? Ui.RED_SOFT : "ticket".equals(d.optString("kind")) ? Ui.BLUE_SOFT : Ui.ROW;
                cell.setBackground(Ui.round(act, bg, 8));
                cell.setOnClickListener(new SubHomeView$8$3(hider, m.getKey(), date, m.getValue()));
                // Zero width with weight 1 shares each row equally, so a short last row stretches
                // its cells wider.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(act, 42), 1);
                lp.setMargins(2, 2, 2, 2);
                row.addView(cell, lp);
            }
        }
    }

    /** 整月汇总：计划、实际、漏乘次数。 */
    void showDayDetail(String ym, List days) {
        int planned = 0, actual = 0, skipped = 0;
        for (Object o : days) {
            JSONObject d = (JSONObject) o;
            // For example, days planned 2, 2, 0 and actual 2, 1, 0 give the line 计划 4 次 · 已乘 3 次.
            planned += d.optInt("planned"); actual += d.optInt("actual"); skipped += d.optInt("skipped");
        }
        openDetail(ym + "：计划 " + planned + " 次 · 已乘 " + actual + " 次 · 漏乘 " + skipped + " 次");
    }

    /** 当天详情，附当天的乘车记录（可删除）。 */
    void showCellDetail(String ym, String date, Map cells) {
        JSONObject d = (JSONObject) cells.get(date);
        // Dates not in the month's map open nothing.
        if (d == null) return;
        openDetail(date + "：计划 " + d.optInt("planned") + " 次 · 已乘 " + d.optInt("actual") + " 次"
                + ("ticket".equals(d.optString("kind")) ? " · 套票" : " · 按次") + (d.optBoolean("leave") ? " · 请假" : ""));
        // Records come from sub, not data. Each record on this date adds a delete button under the
        // header that openDetail has just rebuilt.
        JSONArray recs = sub.optJSONArray("records");
        for (int i = 0; recs != null && i < recs.length(); i++) {
            JSONObject r = recs.optJSONObject(i);
            if (r == null || !date.equals(r.optString("date"))) continue;
            TextView del = Forms.ghost(act, ("extra".equals(r.optString("type")) ? "加乘 " : "漏乘 ") + r.optInt("count") + " 次 · 删除");
            // The record id is read when the button is clicked, and the deletion runs in
            // SubHomeView$14 on a new Thread.
            del.setOnClickListener(v -> new Thread(new SubHomeView$14(act, act, data, r.optString("id"), cb)).start());
            detailBox.addView(del);
        }
    }

    private void openDetail(String text) {
        // Clearing first makes a new month or day replace the old detail instead of adding to it.
        detailBox.removeAllViews();
        LinearLayout head = Ui.row(act);
        head.addView(Ui.text(act, text, 12.5f, Ui.SUB, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(act, "✕", 14, Ui.SUB, false);
        // The box fades to transparent and hider runs once the animation ends.
        x.setOnClickListener(v -> detailBox.animate().alpha(0f).setDuration(Anim.EXIT).withEndAction(hider).start());
        head.addView(x);
        detailBox.addView(head);
        detailBox.setVisibility(VISIBLE);
    }

    // ---------------- 静态：SlotNotify 与 $N 类共用 ----------------

    public static void showToast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }

    /** 状态类提示（开关、取消订阅），停留更久。 */
    public static void showStatus(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_LONG).show(); }

    /** 确认激活一张套票：选激活日期后 POST /api/subscriptions/{id}/card，计划按它重排。 */
    public static void confirmTicketAction(Activity act, Context c, JSONObject info, JSONObject ticket, Runnable cb) {
        // A one-element array lets the SubHomeView$26 date picker change the value that the
        // positive-button lambda reads later. It starts from the ticket's activate date, or today.
        String[] activate = {ticket.optString("activate", MainActivity.fmtStatic(Calendar.getInstance()))};
        TextView dateBtn = Forms.ghost(c, activate[0]);
        dateBtn.setOnClickListener(new SubHomeView$26(c, activate, dateBtn));
        new AlertDialog.Builder(act).setTitle("已激活 " + ticket.optString("label") + "？").setView(dateBtn)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (d, w) -> new Thread(new SubHomeView$18(act, c, info, ticket, activate, cb::run)).start())
                .show();
    }

    /** 确认报备今天不坐车：POST /api/subscriptions/{id}/record（漏乘），计划重排。 */
    public static void confirmAction(Activity act, Context c, JSONObject info, Runnable cb) {
        new AlertDialog.Builder(act).setTitle("报备今天不坐车").setMessage("今天的计划次数记为漏乘，并重排后面的计划。")
                .setNegativeButton("取消", null)
                .setPositiveButton("报备", (d, w) -> new Thread(new SubHomeView$25(act, c, info, cb::run)).start())
                .show();
    }

    /** 今天所在有效期内的套票（tickets 里 activate ≤ 今天 ≤ expire），没有时为 null。 */
    public static JSONObject activeCard(JSONObject d) {
        JSONArray t = d == null ? null : d.optJSONArray("tickets");
        String today = MainActivity.fmtStatic(Calendar.getInstance());
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject c = t.optJSONObject(i);
            // The dates are compared as strings. That matches date order for zero-padded
            // yyyy-MM-dd values such as "2026-02-28". The first ticket in array order whose window
            // covers today wins.
            if (c != null && c.optString("activate").compareTo(today) <= 0 && today.compareTo(c.optString("expire")) <= 0) return c;
        }
        return null;
    }

    /** 这张卡从激活日到今天（不超过到期日）已乘的次数。 */
    public static int usedInWindow(JSONObject d, JSONObject card) {
        String from = card.optString("activate"), to = card.optString("expire");
        String today = MainActivity.fmtStatic(Calendar.getInstance());
        // The window ends at today when expire is absent or later than today. With activate
        // 2025-03-01, expire 2025-03-31 and today 2025-03-10, only 03-01 to 03-10 are counted.
        if (to.length() == 0 || today.compareTo(to) < 0) to = today;
        JSONArray daily = d.optJSONArray("daily");
        int used = 0;
        for (int i = 0; daily != null && i < daily.length(); i++) {
            JSONObject o = daily.optJSONObject(i);
            String date = o == null ? "" : o.optString("date");
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) used += o.optInt("actual");
        }
        // The total never exceeds count, and a negative count gives 0.
        return Math.min(used, Math.max(0, card.optInt("count")));
    }

    /** 订阅 id：info 可以是整份详情（取 sub.id）或 sub 本身。 */
    static String idOf(JSONObject info) {
        JSONObject s = info.optJSONObject("sub");
        // If info has no sub object, info itself is treated as the sub.
        return (s == null ? info : s).optString("id");
    }
}
