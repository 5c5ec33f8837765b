/*
 * Shows one metro pass subscription as a bottom sheet and lets the user edit it: the sheet is
 * built once in onCreate, then load() fetches the subscription JSON on a worker thread and
 * render() rebuilds the whole scrolling body from the shared `data` field. Every network call runs
 * on a new thread and hands its result back through act.runOnUiThread before touching any view.
 * Adding or removing a ride record replaces `data` with the server's reply and re-renders; the two
 * switches only patch `data` in place on success and flip back on failure. Cancelling asks for
 * confirmation, posts the unsubscribe request, closes the sheet and fires the OnChanged callback.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** 计次订阅详情抽屉（半屏上滑）：进度 · 续订方案 · 统计 · 邮件提醒 · 自动续订 · 乘车记录 · 取消订阅。补登采用「先选日期 → 再填详情」的流程。 */
public class SubDetailDialog extends SheetDialog {
    /**
     * Called after a ride record is saved or removed and after a successful unsubscribe, so the
     * host screen can refresh its own list; the two switch toggles do not call it.
     */
    public interface OnChanged { void onChanged(); }

    /**
     * Used only to post worker-thread results back onto the UI thread via runOnUiThread.
     */
    final Activity act;
    /**
     * Subscription id placed in every request path (and in the unsubscribe body).
     */
    final String id;
    final OnChanged cb;

    /**
     * These views and the form containers are created again on every render(), so they always
     * point at the views currently shown.
     */
    private TextView subtitle, skipBtn, extraBtn;
    private LinearLayout body, addForm, dateChips;
    /**
     * Latest server reply; render() reads "sub", "stats", "renewal", "daily", "expired" and
     * "daysLeft" from it. load() and post() replace it whole, while postToggle() edits its "sub"
     * object in place.
     */
    JSONObject data;

    /**
     * selectedDate is set only by tapping a date chip and submitRecord() refuses to send while it
     * is null; selectedType is either "skip" or "extra".
     */
    private String selectedDate, selectedType = "skip";
    /**
     * Kept within 1..20 by setCount().
     */
    int selectedCount = 1;
    private TextView countVal;

    public SubDetailDialog(Activity act, String id, OnChanged cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act; this.id = id; this.cb = cb;
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        final Context ctx = getContext();
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();

        final LinearLayout sheet = Ui.column(ctx);
        sheet.setBackground(Ui.roundTop(ctx, Color.WHITE, 20));
        sheet.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 12));

        // 头：标题 + 关闭
        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.text(ctx, "订阅详情", 16.5f, 0xFF16181D, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = Ui.text(ctx, "✕", 17, 0xFF9CA3AF, false);
        close.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6));
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });
        head.addView(close);
        sheet.addView(head);

        subtitle = Ui.text(ctx, "加载中…", 11, 0xFF9CA3AF, false);
        LinearLayout.LayoutParams spl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        spl.topMargin = Ui.dp(ctx, 4);
        sheet.addView(subtitle, spl);

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        // The scroll area gets a fixed height of 68% of the screen so a long body scrolls inside
        // the sheet; on a 2400 px tall screen that is 1632 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, (int) (dm.heightPixels * 0.68));
        lp.topMargin = Ui.dp(ctx, 10);
        sheet.addView(sv, lp);
        body = Ui.column(ctx);
        sv.addView(body);

        final FrameLayout root = new FrameLayout(ctx);
        // The root fills the whole window and pins the sheet to the bottom, leaving the dimmed
        // area above it.
        root.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        registerSheet(sheet);
        Window w = getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(MATCH_PARENT, MATCH_PARENT);
            w.setGravity(Gravity.BOTTOM);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.32f);
            // From API 30 the window draws behind the system bars, so the navigation bar height
            // has to be added to the sheet padding by the insets listener below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { w.setDecorFitsSystemWindows(false); Ui.clearNav(w); }
        }
        final int pB = Ui.dp(ctx, 12);
        sheet.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                int nav = 0;
                // API 30+ reads the navigation-bar inset by type, older versions read the system
                // window bottom inset; if either call throws, nav stays 0 and the bottom padding
                // falls back to 12dp.
                try { nav = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? insets.getInsets(WindowInsets.Type.navigationBars()).bottom : insets.getSystemWindowInsetBottom(); }
                catch (Throwable ignore) {}
                // Padding is rebuilt from the fixed values on every inset pass rather than added
                // to, so repeated passes never accumulate; with a 48 px nav bar the bottom padding
                // becomes 12dp plus 48 px.
                sheet.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), pB + nav);
                return insets;
            }
        });
        // Posted so that insets are requested again once the root has been laid out, which makes
        // the listener above run with real values.
        root.post(new Runnable() { @Override public void run() { root.requestApplyInsets(); } });
        load();
    }

    private void load() {
        // The request runs off the main thread; only the runOnUiThread block touches views.
        new Thread(new Runnable() {
            @Override public void run() {
                final Api.Res res = Api.get(getContext(), "/api/subscriptions/" + id);
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // On failure the sheet keeps its header and shows the server's error in
                        // the subtitle, or the fallback text when the error string is empty.
                        if (res.ok && res.data != null) { data = res.data; render(); }
                        else subtitle.setText(res.error.length() > 0 ? res.error : "加载失败");
                    }
                });
            }
        }).start();
    }

    final void render() {
        final Context ctx = getContext();
        // Everything under the subtitle is thrown away and rebuilt, which also recreates the add
        // form hidden and with its default inputs.
        body.removeAllViews();
        JSONObject sub = data.optJSONObject("sub");
        final JSONObject st = data.optJSONObject("stats");
        // If either object is missing the body stays empty and the subtitle keeps its previous
        // text.
        if (sub == null || st == null) return;

        String cd = sub.optString("chosenStartDate"), sd = sub.optString("startDate");
        // The postponement note appears only when a chosen start date exists and differs from the
        // actual start date; substring(5) cuts a yyyy-MM-dd string down to MM-dd.
        String note = (cd.length() > 0 && !cd.equals(sd))
                ? "（选定 " + cd.substring(5) + " 无需乘车，已顺延）" : "";
        // The last part reads the top-level "expired" flag: when true it shows the ended label,
        // otherwise the remaining day count from "daysLeft".
        subtitle.setText(sub.optString("planLabel") + " · " + sd + " 激活" + note
                + " · 至 " + sub.optString("windowEnd") + " · "
                + (data.optBoolean("expired") ? "已结束" : "剩余 " + data.optInt("daysLeft") + " 天"));

        body.addView(progressCard(ctx, st));
        body.addView(renewCard(ctx, data));
        body.addView(statGrid(ctx, st));
        body.addView(notifyRow(ctx, sub));
        body.addView(autoRenewRow(ctx, sub));
        body.addView(recordSection(ctx, sub));
        body.addView(cancelBtn(ctx));
        Anim.stagger(body, 26);
    }

    /** 本月乘车进度。 */
    private View progressCard(Context ctx, JSONObject st) {
        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.round(ctx, 0xFFF5F7FF, 14));
        card.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14));
        LinearLayout r1 = Ui.row(ctx);
        r1.addView(Ui.text(ctx, "" + st.optInt("actualTotal"), 28, Ui.BLUE, true));
        LinearLayout right = Ui.column(ctx);
        right.addView(Ui.text(ctx, "次已乘坐", 11.5f, 0xFF6B7280, false));
        TextView sub2 = Ui.text(ctx, "本月计划 " + st.optInt("plannedTotal") + " 次 · 已过 " + st.optInt("elapsedDays") + " 天", 10.5f, 0xFF9CA3AF, false);
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); p2.topMargin = Ui.dp(ctx, 3);
        right.addView(sub2, p2);
        r1.addView(right, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r1.addView(Ui.text(ctx, "剩余 " + st.optInt("leftover") + " 次", 12, Ui.BLUE, true));
        card.addView(r1);

        LinearLayout bar = Ui.row(ctx);
        bar.setBackgroundColor(0xFFE3E8F5);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 7));
        bp.topMargin = Ui.dp(ctx, 12); bar.setLayoutParams(bp);
        // plan is forced to at least 1 so the division below cannot hit zero, and the local act
        // (which hides the Activity field here) is capped at plan so the fill never runs past the
        // track.
        int plan = Math.max(1, st.optInt("plannedTotal"));
        int act = Math.min(plan, st.optInt("actualTotal"));
        // The track width is estimated from the screen width minus 72dp, which roughly covers the
        // sheet's 18dp and the card's 16dp padding on each side.
        int barW = ctx.getResources().getDisplayMetrics().widthPixels - Ui.dp(ctx, 72);
        View fill = new View(ctx);
        fill.setBackground(Ui.round(ctx, Ui.BLUE, 4));
        // Multiplying before dividing keeps integer precision: a 1000 px track with 7 of 20 rides
        // gives 350 px; the fill never drops below 6dp, so zero rides still shows a stub.
        fill.setLayoutParams(new LinearLayout.LayoutParams(Math.max(Ui.dp(ctx, 6), barW * act / plan), Ui.dp(ctx, 7)));
        bar.addView(fill);
        card.addView(bar);

        TextView hint = Ui.text(ctx, "只需记录「漏乘」或「加乘」，其余按计划自动计算", 10.5f, 0xFF9CA3AF, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = Ui.dp(ctx, 9);
        hint.setLayoutParams(hp);
        card.addView(hint);
        return card;
    }

    /** 下次续订查询预告。 */
    private View renewCard(Context ctx, JSONObject detail) {
        JSONObject rn = detail.optJSONObject("renewal");
        // With no "renewal" object an empty View is returned, so render() can add a child in the
        // same slot either way.
        if (rn == null) return new View(ctx);
        LinearLayout card = Ui.column(ctx);
        card.setBackground(Ui.roundStroke(ctx, 0xFFFFF8F0, 14, 0xFFF3DFC8, 1));
        card.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 13), Ui.dp(ctx, 16), Ui.dp(ctx, 13));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.topMargin = Ui.dp(ctx, 12); card.setLayoutParams(cp);

        LinearLayout row = Ui.row(ctx);
        LinearLayout left = Ui.column(ctx);
        left.addView(Ui.text(ctx, "下次自动查询最佳方案", 12.5f, Ui.AMBER, true));
        TextView note = Ui.text(ctx, rn.optString("note", ""), 10.5f, 0xFF6B7280, false);
        note.setLineSpacing(Ui.dp(ctx, 1), 1);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        np.topMargin = Ui.dp(ctx, 3);
        left.addView(note, np);
        row.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        String q = rn.optString("nextQueryDate", "");
        // A date of at least ten characters is shown as MM/dd (yyyy-MM-dd becomes MM/dd); anything
        // shorter shows a dash.
        row.addView(Ui.text(ctx, (q.length() >= 10 ? q.substring(5).replace("-", "/") : "—"), 15, Ui.AMBER, true));
        card.addView(row);
        return card;
    }

    /** 三行统计表。 */
    private View statGrid(Context ctx, JSONObject s) {
        LinearLayout grid = Ui.column(ctx);
        // Each row holds three label/value pairs laid out as label, value, label, value; the loop
        // below reads values at odd and labels at even positions.
        String[][] rows = {
                {"实际乘坐", "" + s.optInt("actualTotal"), "漏乘", "" + s.optInt("skippedTotal"), "加乘", "" + s.optInt("extraTotal")},
                {"票面剩余", "" + s.optInt("leftover"), "票款支出", "¥" + s.optDouble("paid"), "按次原价", "¥" + s.optDouble("original")},
                {"预计节省", "¥" + s.optDouble("saving"), "节省比例", s.optDouble("savingPercent") + "%", "计划次数", "" + s.optInt("plannedTotal")},
        };
        for (int r = 0; r < 3; r++) {
            LinearLayout rowEl = Ui.row(ctx);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            if (r > 0) rp.topMargin = Ui.dp(ctx, 8); rowEl.setLayoutParams(rp);
            for (int i = 0; i < 3; i++) {
                LinearLayout cell = Ui.column(ctx);
                cell.setGravity(Gravity.CENTER);
                // Only the first two cells of the last row, the saving amount and the saving
                // percent, get the red highlight.
                boolean hi = (r == 2) && (i == 0 || i == 1);
                cell.setBackground(Ui.round(ctx, hi ? 0xFFFDECEE : 0xFFF7F8FA, 11));
                cell.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 9));
                // Value goes on top in large bold text, with its label beneath it.
                cell.addView(Ui.text(ctx, rows[r][i * 2 + 1], 15, hi ? Ui.RED : 0xFF16181D, true));
                TextView lab = Ui.text(ctx, rows[r][i * 2], 9.5f, 0xFF6B7280, false);
                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp2.topMargin = Ui.dp(ctx, 3);
                cell.addView(lab, lp2);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                // Cells share the row width equally by weight; only the second and third get a
                // left gap.
                if (i > 0) cp.leftMargin = Ui.dp(ctx, 8);
                rowEl.addView(cell, cp);
            }
            grid.addView(rowEl);
        }
        return grid;
    }

    /** 邮件提醒开关行（乐观切换）。 */
    private View notifyRow(Context ctx, final JSONObject sub) {
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(ctx, 14); r.setLayoutParams(rp);
        LinearLayout texts = Ui.column(ctx);
        texts.addView(Ui.text(ctx, "邮件提醒", 13, 0xFF16181D, true));
        TextView desc = Ui.text(ctx, "关闭后到期不发信，仍按设置自动续订", 10, 0xFF6B7280, false);
        texts.addView(desc);
        r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Defaults to on when the server omits the flag, while autoRenew below defaults to off.
        boolean on = sub.optBoolean("notifyEnabled", true);
        final ToggleSwitch sw = new ToggleSwitch(ctx, on);
        sw.setListener(new ToggleSwitch.OnToggle() {
            // The request is sent while the switch already shows newOn; postToggle() sets it back
            // to !newOn if the server rejects the change.
            @Override public boolean onToggle(final boolean newOn) {
                JSONObject b = new JSONObject(); try { b.put("enabled", newOn); } catch (Exception ignore) {}
                postToggle("/notify", b, newOn, "notifyEnabled", sw);
                return true;
            }
        });
        r.addView(sw);
        return r;
    }

    /** 自动续订开关行（乐观切换）。 */
    private View autoRenewRow(Context ctx, final JSONObject sub) {
        LinearLayout r = Ui.row(ctx);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(ctx, 10); r.setLayoutParams(rp);
        LinearLayout texts = Ui.column(ctx);
        texts.addView(Ui.text(ctx, "自动续订", 13, 0xFF16181D, true));
        TextView desc = Ui.text(ctx, "到期后按同样的乘车规律生成下一周期方案", 10, 0xFF6B7280, false);
        texts.addView(desc);
        r.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Same optimistic pattern as notifyRow, but against the "/auto-renew" endpoint and the
        // "autoRenew" key.
        boolean on = sub.optBoolean("autoRenew", false);
        final ToggleSwitch sw = new ToggleSwitch(ctx, on);
        sw.setListener(new ToggleSwitch.OnToggle() {
            @Override public boolean onToggle(final boolean newOn) {
                JSONObject b = new JSONObject(); try { b.put("enabled", newOn); } catch (Exception ignore) {}
                postToggle("/auto-renew", b, newOn, "autoRenew", sw);
                return true;
            }
        });
        r.addView(sw);
        return r;
    }

    /**
     * Shared by both switches. On success it writes the new value into data's "sub" object instead
     * of re-rendering, so the next render() shows the same state; on failure it shows the server
     * error after reverting the switch.
     */
    private void postToggle(final String path, final JSONObject body, final boolean newOn,
                            final String key, final ToggleSwitch sw) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Api.Res res = Api.post(getContext(), "/api/subscriptions/" + id + path, body);
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (res.ok) {
                            try { JSONObject s = data.optJSONObject("sub");
                                // JSONObject.put declares a checked JSONException, hence the try;
                                // a missing "sub" object is silently skipped.
                                if (s != null) s.put(key, newOn); } catch (Exception ignore) {}
                            toast(newOn ? "已开启" : "已关闭");
                        } else {
                            // 失败时把开关拨回原状态
                            sw.set(!newOn); toast(res.error);
                        }
                    }
                });
            }
        }).start();
    }

    /** 乘车记录区：标题+添加按钮 → 抽屉表单 → 记录列表。 */
    private View recordSection(Context ctx, JSONObject sub) {
        LinearLayout sec = Ui.column(ctx);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = Ui.dp(ctx, 16); sec.setLayoutParams(sp);

        LinearLayout head = Ui.row(ctx);
        LinearLayout left = Ui.column(ctx);
        left.addView(Ui.text(ctx, "乘车记录", 13.5f, 0xFF16181D, true));
        TextView tip = Ui.text(ctx, "只记例外，不用逐天设置", 10, 0xFF9CA3AF, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); tp.topMargin = Ui.dp(ctx, 2);
        left.addView(tip, tp);
        head.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));

        final TextView addBtn = Ui.text(ctx, "＋ 添加记录", 11.5f, Ui.BLUE, true);
        addBtn.setBackground(Ui.round(ctx, 0xFFEAF1FE, 9));
        addBtn.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 7), Ui.dp(ctx, 10), Ui.dp(ctx, 7));
        addBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Anim.pop(v); toggleAddForm(); } });
        head.addView(addBtn);
        sec.addView(head);

        // The form is rebuilt hidden on each render, so a successful save or remove closes it.
        addForm = buildAddForm(ctx);
        addForm.setVisibility(View.GONE);
        sec.addView(addForm);

        JSONArray recs = sub.optJSONArray("records");
        // A missing "records" array and an empty one both show the hint text instead of a list.
        if (recs == null || recs.length() == 0) {
            TextView empty = Ui.text(ctx, "还没有记录。少坐一次点「添加记录」记漏乘，多坐一次记加乘。", 11, 0xFF9CA3AF, false);
            empty.setBackground(Ui.round(ctx, 0xFFF7F8FA, 11));
            empty.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14));
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ep.topMargin = Ui.dp(ctx, 10); empty.setLayoutParams(ep);
            sec.addView(empty);
        } else {
            LinearLayout list = Ui.column(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            lp.topMargin = Ui.dp(ctx, 10); list.setLayoutParams(lp);
            for (int i = 0; i < recs.length(); i++) {
                JSONObject r = recs.optJSONObject(i);
                // Entries that are not JSON objects are skipped.
                if (r != null) list.addView(recordRow(ctx, r));
            }
            sec.addView(list);
            Anim.stagger(list, 30);
        }
        return sec;
    }

    /** 补登抽屉表单。 */
    private LinearLayout buildAddForm(Context ctx) {
        LinearLayout form = Ui.column(ctx);
        form.setBackground(Ui.roundStroke(ctx, Color.WHITE, 13, 0xFFE3E8F5, 1));
        form.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12), Ui.dp(ctx, 12));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        fp.topMargin = Ui.dp(ctx, 10); form.setLayoutParams(fp);

        form.addView(Ui.text(ctx, "选择日期", 10.5f, 0xFF6B7280, false));
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        dateChips = Ui.row(ctx); hs.addView(dateChips);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hp.topMargin = Ui.dp(ctx, 8);
        hs.setLayoutParams(hp);
        form.addView(hs);
        // Only days flagged "elapsed" become chips, so records can be added only for days that
        // have already passed.
        JSONArray daily = data.optJSONArray("daily");
        if (daily != null) {
            for (int i = 0; i < daily.length(); i++) {
                final JSONObject d = daily.optJSONObject(i);
                if (d != null && d.optBoolean("elapsed")) dateChips.addView(dateChip(ctx, d));
            }
        }

        form.addView(Ui.text(ctx, "记录类型", 10.5f, 0xFF6B7280, false));
        LinearLayout tp = Ui.row(ctx);
        LinearLayout.LayoutParams tr = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); tr.topMargin = Ui.dp(ctx, 8);
        tp.setLayoutParams(tr);
        selectedType = "skip";
        skipBtn = typeBtn(ctx, "漏乘（少坐一次）", true);
        extraBtn = typeBtn(ctx, "加乘（多用一次）", false);
        // The skip handler checks isEnabled because dateChip disables it for days with no planned
        // ride; the extra button stays selectable at all times.
        skipBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (skipBtn.isEnabled()) chooseType("skip"); } });
        extraBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseType("extra"); } });
        tp.addView(skipBtn, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 38), 1));
        tp.addView(extraBtn, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 38), 1));
        form.addView(tp);

        LinearLayout cr = Ui.row(ctx);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); cp.topMargin = Ui.dp(ctx, 12);
        cr.setLayoutParams(cp);
        cr.addView(Ui.text(ctx, "次数", 11, 0xFF6B7280, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView minus = stepBtn(ctx, "−");
        selectedCount = 1;
        countVal = Ui.text(ctx, "1", 13, 0xFF16181D, true);
        countVal.setGravity(Gravity.CENTER);
        countVal.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 42), WRAP_CONTENT));
        TextView plus = stepBtn(ctx, "＋");
        // Both step buttons go through setCount(), which keeps the count inside 1..20.
        minus.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setCount(selectedCount - 1); } });
        plus.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { setCount(selectedCount + 1); } });
        cr.addView(minus); cr.addView(countVal); cr.addView(plus);
        form.addView(cr);

        LinearLayout br = Ui.row(ctx);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); bp.topMargin = Ui.dp(ctx, 12);
        br.setLayoutParams(bp);
        TextView cancel = Ui.text(ctx, "取消", 12, 0xFF6B7280, false);
        cancel.setBackground(Ui.round(ctx, 0xFFF1F2F4, 9));
        cancel.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 9), Ui.dp(ctx, 16), Ui.dp(ctx, 9));
        // Cancel only hides the form; the chosen date, type and count are kept.
        cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Anim.collapse(addForm); } });
        TextView save = Ui.text(ctx, "保存记录", 12, Color.WHITE, true);
        save.setBackground(Ui.round(ctx, Ui.BLUE, 9));
        save.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 9), Ui.dp(ctx, 16), Ui.dp(ctx, 9));
        LinearLayout.LayoutParams sv = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); sv.leftMargin = Ui.dp(ctx, 8);
        save.setLayoutParams(sv);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Anim.pop(v); submitRecord(); } });
        br.addView(cancel); br.addView(save);
        form.addView(br);

        // Preselects the last chip, the latest elapsed day in the order the server sent. It runs
        // at the end because a chip click restyles skipBtn and extraBtn, which must exist by then;
        // with no elapsed days nothing is clicked.
        if (dateChips.getChildCount() > 0) dateChips.getChildAt(dateChips.getChildCount() - 1).performClick();
        return form;
    }

    /** 日期胶囊（点选）。 */
    private TextView dateChip(final Context ctx, final JSONObject day) {
        final String d = day.optString("date");
        // The chip shows MM-dd from a yyyy-MM-dd date, while the full string is what gets stored
        // in selectedDate.
        final TextView chip = Ui.text(ctx, d.substring(5), 11, 0xFF6B7280, false);
        chip.setBackground(Ui.round(ctx, 0xFFF1F2F4, 8));
        chip.setPadding(Ui.dp(ctx, 10), Ui.dp(ctx, 7), Ui.dp(ctx, 10), Ui.dp(ctx, 7));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); p.rightMargin = Ui.dp(ctx, 6);
        chip.setLayoutParams(p);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                selectedDate = d;
                // Every chip is reset to the unselected style before this one is highlighted; the
                // cast assumes dateChips holds only chips built here.
                for (int i = 0; i < dateChips.getChildCount(); i++) {
                    View c = dateChips.getChildAt(i);
                    c.setBackground(Ui.round(ctx, 0xFFF1F2F4, 8));
                    ((TextView) c).setTextColor(0xFF6B7280);
                }
                chip.setBackground(Ui.round(ctx, 0xFFEAF1FE, 8));
                chip.setTextColor(Ui.BLUE);
                // 当天没有计划乘车时只能记加乘
                boolean hasPlan = day.optInt("planned") > 0;
                // On a day with no planned rides the skip button is disabled and dimmed to 45%
                // opacity.
                skipBtn.setEnabled(hasPlan);
                skipBtn.setAlpha(hasPlan ? 1f : 0.45f);
                // Extra is forced only on unplanned days; on a planned day the current type choice
                // is left unchanged.
                if (!hasPlan) chooseType("extra");
            }
        });
        return chip;
    }

    /**
     * Active buttons get blue bold text on a light blue fill, inactive ones grey text on a grey
     * fill.
     */
    private TextView typeBtn(Context ctx, String label, boolean active) {
        TextView b = Ui.text(ctx, label, 11, active ? Ui.BLUE : 0xFF6B7280, active);
        b.setBackground(Ui.round(ctx, active ? 0xFFEAF1FE : 0xFFF5F6F8, 9));
        b.setGravity(Gravity.CENTER);
        return b;
    }

    /**
     * Both buttons are restyled together so exactly one looks selected; any value other than
     * "skip" styles extra as active.
     */
    final void chooseType(String t) {
        selectedType = t;
        boolean skip = "skip".equals(t);
        skipBtn.setBackground(Ui.round(getContext(), skip ? 0xFFEAF1FE : 0xFFF5F6F8, 9));
        skipBtn.setTextColor(skip ? Ui.BLUE : 0xFF6B7280);
        extraBtn.setBackground(Ui.round(getContext(), skip ? 0xFFF5F6F8 : 0xFFEAF1FE, 9));
        extraBtn.setTextColor(skip ? 0xFF6B7280 : Ui.BLUE);
    }

    final void setCount(int c) {
        // Out-of-range input is clamped rather than rejected: 0 becomes 1 and 21 becomes 20.
        selectedCount = Math.max(1, Math.min(20, c));
        countVal.setText(String.valueOf(selectedCount));
    }

    private TextView stepBtn(Context ctx, String label) {
        TextView b = Ui.text(ctx, label, 14, 0xFF4B5563, false);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.round(ctx, 0xFFF3F4F6, 9));
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(ctx, 30), Ui.dp(ctx, 30)));
        return b;
    }

    private void toggleAddForm() {
        // addForm is null until the first render() has built the record section.
        if (addForm == null) return;
        if (addForm.getVisibility() == View.VISIBLE) Anim.collapse(addForm); else Anim.expand(addForm);
    }

    /** 单条乘车记录行（可删除）。 */
    private View recordRow(Context ctx, final JSONObject rec) {
        LinearLayout r = Ui.row(ctx);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(ctx, 6); r.setLayoutParams(rp);
        r.setBackground(Ui.round(ctx, 0xFFF7F8FA, 11));
        r.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 10), Ui.dp(ctx, 10));
        // Any type other than "extra" is displayed as a skip record.
        boolean extra = "extra".equals(rec.optString("type"));
        LinearLayout left = Ui.column(ctx);
        left.addView(Ui.text(ctx, rec.optString("date").substring(5), 12.5f, 0xFF16181D, true));
        TextView lab = Ui.text(ctx, (extra ? "加乘 · 多用一次计次票" : "漏乘 · 少坐一次") + " · " + rec.optInt("count") + " 次",
                10, extra ? Ui.GREEN : Ui.RED, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); lp.topMargin = Ui.dp(ctx, 2);
        left.addView(lab, lp);
        r.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView del = Ui.text(ctx, "✕", 13, 0xFF9CA3AF, false);
        del.setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 6), Ui.dp(ctx, 8), Ui.dp(ctx, 6));
        // Deletion has no confirmation; it sends the record's "id" and the list is rebuilt from
        // the server reply.
        del.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { Anim.pop(v); removeRecord(rec.optString("id")); } });
        r.addView(del);
        return r;
    }

    /** 取消该订阅（二次确认）。 */
    private View cancelBtn(Context ctx) {
        TextView b = Ui.text(ctx, "取消这个订阅", 12.5f, Ui.RED, false);
        b.setGravity(Gravity.CENTER);
        // Fill colour 0 is fully transparent, so only the red stroke and text mark the button.
        b.setBackground(Ui.roundStroke(ctx, 0, 11, 0xFFF0C9CE, 1));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 42));
        bp.topMargin = Ui.dp(ctx, 16); b.setLayoutParams(bp);
        b.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { confirmCancel(); } });
        return b;
    }

    private void submitRecord() {
        // Guards against saving before any date chip has been chosen, for example when no day has
        // elapsed yet.
        if (selectedDate == null) { toast("请选择日期"); return; }
        JSONObject b = new JSONObject();
        // Sends the full date string, "skip" or "extra", and the clamped count.
        try { b.put("date", selectedDate); b.put("type", selectedType); b.put("count", selectedCount); } catch (Exception ignore) {}
        post("/record", b);
    }

    private void removeRecord(final String recordId) {
        JSONObject b = new JSONObject(); try { b.put("recordId", recordId); } catch (Exception ignore) {}
        post("/record/remove", b);
    }

    /**
     * Shared by add and remove. The reply is expected in the same shape as the initial GET,
     * because it replaces data and is rendered directly; only after that is the host notified and
     * the toast shown.
     */
    private void post(final String endpoint, final JSONObject body) {
        new Thread(new Runnable() {
            @Override public void run() {
                final Api.Res res = Api.post(getContext(), "/api/subscriptions/" + id + endpoint, body);
                act.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        if (res.ok && res.data != null) {
                            data = res.data; render();
                            if (cb != null) cb.onChanged();
                            toast("已保存");
                        } else toast(res.error);
                    }
                });
            }
        }).start();
    }

    /**
     * A null negative listener just closes the alert without any request.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(getContext()).setTitle("取消订阅")
                .setMessage("取消后不再提醒，也不会自动续订。确定？")
                .setNegativeButton("算了", null)
                .setPositiveButton("确定取消", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        new Thread(new Runnable() {
                            @Override public void run() {
                                JSONObject b = new JSONObject(); try { b.put("id", id); } catch (Exception ignore) {}
                                // Unsubscribing uses its own endpoint and passes the id in the
                                // body instead of the path.
                                final Api.Res res = Api.post(getContext(), "/api/unsubscribe", b);
                                act.runOnUiThread(new Runnable() {
                                    @Override public void run() {
                                        if (res.ok) {
                                            toast("已取消订阅");
                                            // The sheet is closed before the host is notified, so
                                            // the host refreshes with the sheet already gone.
                                            dismiss();
                                            if (cb != null) cb.onChanged();
                                        } else toast(res.error);
                                    }
                                });
                            }
                        }).start();
                    }
                }).show();
    }

    /**
     * Short toasts use the dialog's context, so results arriving from worker threads show only
     * after being posted to the UI thread.
     */
    private void toast(String m) { Toast.makeText(getContext(), m, Toast.LENGTH_SHORT).show(); }
}
