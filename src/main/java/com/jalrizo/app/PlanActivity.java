/*
 * Shows a rolling commute plan. The route, the fare, the rides per day type, the ride cards
 * already owned, the leave days and the plan length are posted to the server, and the returned
 * totals, next step, day timeline, card schedule and segments are drawn as cards. onCreate
 * restores state from Store and from the intent extras, builds the fixed nav row and tab bar, then
 * calls load. Every edit to an input saves its field and calls load again. View-only changes
 * (filter chip, open month, selected day) call redraw instead, which re-renders the cached result
 * in last without a request. load runs one request at a time through busy and reloadQueued, and
 * both paths keep the scroll offset.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

public class PlanActivity extends BaseActivity {

    /**
     * Scroll container around page; its offset is read before each rebuild and restored
     * afterwards.
     */
    private ScrollView sv;
    /**
     * Column holding every card. load and redraw empty it before render runs, because render only
     * appends views.
     */
    private LinearLayout page;

    /**
     * Route endpoints, with empty strings meaning no station is chosen; fetchFare does nothing
     * until both are set.
     */
    private String from = "", to = "";
    private double fare = 0;
    /**
     * Rides per day for four day kinds, indexed 0 to 3 by pattern and setPattern and held within
     * 0..6 by setPattern.
     */
    private int workday = 2, weekend = 0, holiday = 0, makeup = 2;
    /**
     * Plan length in months; onCreate resets any value other than 6, 12 or 24 to 12, matching the
     * three period buttons.
     */
    private int months = 12;
    /**
     * Cards the user already owns, each a JSON object with activate, count and used. The list is
     * saved under planExisting, sent with every plan request when non-empty, and capped at four by
     * addExisting.
     */
    private final java.util.List<org.json.JSONObject> existing = new java.util.ArrayList<>();
    /**
     * Login state seen at the last render. onResume compares it with the current state so the
     * subscribe card can switch between its logged-out hint and its button.
     */
    private boolean authAtRender = false;
    /**
     * Set only through the fromMain extra that open() adds; finish then plays the slide
     * transition.
     */
    private boolean fromMain = false;

    /**
     * True while a plan request is in flight; load then returns early and sets reloadQueued
     * instead of starting a second request.
     */
    boolean busy = false;
    /**
     * Marks that load was called during a request. The response handler clears it and runs one
     * more load, so any number of edits made meanwhile collapse into a single follow-up request
     * built from the latest state.
     */
    private boolean reloadQueued = false;
    /**
     * Leave days as yyyy-MM-dd strings, saved comma-joined under planLeaveDays and sent sorted
     * inside the pattern.
     */
    private final java.util.Set<String> leaveDays = new java.util.HashSet<>();
    /**
     * Activation dates of the plan's tickets. It is rebuilt at the start of each render so the
     * timeline bar can ring those days.
     */
    private final java.util.Set<String> activateDates = new java.util.HashSet<>();
    /**
     * Source label for the current fare, set by fetchFare or editFare and shown beside the fare
     * when not empty.
     */
    private String fareSource = "";
    /**
     * Timeline filter key: all, ticket, cash, leave or holiday. cellMatch treats any other value
     * as all.
     */
    private String filter = "all";
    /**
     * Data of the last successful plan response. redraw re-renders from it, and timelineCard reads
     * the next step and the ticket list from it, so load assigns it before calling render.
     */
    org.json.JSONObject last = null;
    /**
     * yyyy-MM key of the month expanded in the timeline, or empty when none is open.
     */
    private String openMonth = "";
    /**
     * Date whose detail box is open under the calendar, or empty.
     */
    private String selDate = "";

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Both calls run before the redirect check, so they also run when the screen forwards
        // straight to the main tab.
        Api.init(this);
        SlotNotify.scheduleFromStore(this);

        // Subscribed users opening the screen without a route go straight to the main tab.
        if (getIntent().getStringExtra("from") == null
                && Api.loggedIn() && "1".equals(Store.get(this, "hasSub", "0"))) {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task, and
            // overridePendingTransition(0, 0) removes the switch animation. The return skips all
            // layout and loading.
            Intent go = new Intent(this, MainActivity.class);
            go.putExtra("tab", TabBar.TAB_SUBS);
            go.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(go);
            overridePendingTransition(0, 0);
            finish();
            return;
        }

        fromMain = getIntent().getBooleanExtra("fromMain", false);
        from = getIntent().getStringExtra("from");
        to = getIntent().getStringExtra("to");
        workday = getIntent().getIntExtra("workday", 2);
        // When the fare extra is missing, Double.parseDouble throws on null, the exception is
        // swallowed and fare stays 0.
        try { fare = Double.parseDouble(getIntent().getStringExtra("fare")); } catch (Exception ignored) {}
        // Both endpoints are set to empty strings so later isEmpty checks and concatenation never
        // meet null.
        if (from == null) from = ""; if (to == null) to = "";
        // A non-positive fare means no usable route came with the intent. Route, fare and workday
        // rides are then read from storage, with the intent values as defaults. For example, a
        // launch with no extras reads routeFrom and routeTo, and a missing or unparsable routeFare
        // gives 7.
        if (fare <= 0) {
            from = Store.get(this, "routeFrom", from);
            to = Store.get(this, "routeTo", to);
            try { fare = Double.parseDouble(Store.get(this, "routeFare", "7")); } catch (Exception e) { fare = 7; }
            try { workday = Integer.parseInt(Store.get(this, "routeWorkday", String.valueOf(workday))); } catch (Exception e) { workday = 2; }
        }
        // Catches a stored fare of 0 or below, which parses without error.
        if (fare <= 0) fare = 7;
        // The other three day kinds always come from storage; makeup falls back to the workday
        // count rather than 0.
        try { weekend = Integer.parseInt(Store.get(this, "routeWeekend", "0")); } catch (Exception e) { weekend = 0; }
        try { holiday = Integer.parseInt(Store.get(this, "routeHoliday", "0")); } catch (Exception e) { holiday = 0; }
        try { makeup = Integer.parseInt(Store.get(this, "routeMakeup", String.valueOf(workday))); } catch (Exception e) { makeup = workday; }
        try { months = Integer.parseInt(Store.get(this, "planMonths", "12")); } catch (Exception e) { months = 12; }
        if (months != 6 && months != 12 && months != 24) months = 12;
        // Stored cards are kept only when their activate string is exactly 10 characters. A
        // malformed array is dropped as a whole and leaves the list empty.
        try {
            org.json.JSONArray ea = new org.json.JSONArray(Store.get(this, "planExisting", "[]"));
            for (int i = 0; i < ea.length(); i++) {
                org.json.JSONObject e = ea.optJSONObject(i);
                if (e != null && e.optString("activate").length() == 10) existing.add(e);
            }
        } catch (Exception ignored) {}

        // Layout order is nav row, then a scroll view weighted to take the remaining height, then
        // the tab bar.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(0, 0, 0, 0);
        root.addView(buildNav());

        sv = new ScrollView(this);
        sv.setFillViewport(true);
        page = Ui.column(this);
        page.setPadding(Ui.dp(this, 16), Ui.dp(this, 4), Ui.dp(this, 16), 0);
        sv.addView(page, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT,
                ScrollView.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        root.addView(buildBottomBar());
        setContentView(root);
        Ui.edgeToEdge(getWindow());

        // Leave days are restored before load so the first request already includes them. Only
        // comma-separated items of exactly 10 characters are kept, and an empty stored value fails
        // the length check and is skipped.
        try {
            String lv = Store.get(this, "planLeaveDays", "");
            if (lv != null && lv.length() >= 10)
                for (String s : lv.split(","))
                    if (s != null && s.length() == 10) leaveDays.add(s);
        } catch (Exception ignored) {}

        load();
    }

    /**
     * Top row with a badge, a title column weighted to fill the width, and an info button for key
     * hero.
     */
    private View buildNav() {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        TextView logo = Ui.text(this, "惠", 17, Color.WHITE, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(Ui.round(this, Ui.RED, 10));
        logo.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34)));
        r.addView(logo);
        LinearLayout t = Ui.column(this);
        TextView title = Ui.text(this, "地铁惠算", 18, Ui.INK, true);
        title.setLetterSpacing(0.01f);
        t.addView(title);
        t.addView(Ui.text(this, "长期计划 · 什么时候开卡最划算", 11, Ui.SUB, false));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        lp.leftMargin = Ui.dp(this, 9); r.addView(t, lp);
        TextView tip = infoBtn("hero");
        tip.setTextSize(11);
        tip.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
        r.addView(tip);
        // Top padding adds the statusBarHeight value to the fixed top inset.
        int sb = Ui.statusBarHeight(this);
        r.setPadding(Ui.dp(this, 14), sb + Ui.dp(this, 6), Ui.dp(this, 14), Ui.dp(this, 6));
        return r;
    }

    /**
     * Tab 0 is this screen, so tapping it is ignored; any other index opens MainActivity on that
     * tab. The bar is marked on tab 0.
     */
    private View buildBottomBar() {
        LinearLayout bar = TabBar.build(this, Ui.dp(this, 58), i -> {
            if (i == TabBar.TAB_PLAN) return;
            openMain(this, i);
        });
        TabBar.setTab(bar, TabBar.TAB_PLAN);
        return bar;
    }

    /**
     * Static, so it needs only an Activity. BaseActivity instances go through
     * startActivityWithAnim; others set the same transition right after startActivity. CLEAR_TOP
     * with SINGLE_TOP brings back an existing MainActivity instead of stacking a new one.
     */
    private static void openMain(android.app.Activity a, int tab) {
        Intent i = new Intent(a, MainActivity.class);
        i.putExtra("tab", tab);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (a instanceof BaseActivity) {
            ((BaseActivity) a).startActivityWithAnim(i, R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            a.startActivity(i);
            a.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * The transition is set after super.finish so it applies to this close. Only screens started
     * through open(), which sets fromMain, get it.
     */
    @Override public void finish() {
        super.finish();
        if (fromMain) overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Entry point for every recompute. It builds the request from the current fields, replaces the
     * page with a placeholder, and posts to /api/plan/rolling on a worker thread. The response is
     * handled on the UI thread, the only place busy is cleared.
     */
    private void load() {
        if (busy) { reloadQueued = true; return; }
        busy = true;
        page.removeAllViews();
        page.addView(tip("正在计算…"));
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("fare", fare); body.put("months", months);
            org.json.JSONObject p = new org.json.JSONObject();
            p.put("workday", workday); p.put("weekend", weekend);
            p.put("holiday", holiday); p.put("makeup", makeup);
            // When there are no owned cards, existing is left out of the body entirely instead of
            // being sent as an empty array.
            if (!existing.isEmpty()) {
                org.json.JSONArray ce = new org.json.JSONArray();
                for (org.json.JSONObject e : existing) ce.put(e);
                body.put("existing", ce);
            }
            // Leave days are sorted so the same set always gives the same array order.
            org.json.JSONArray lds = new org.json.JSONArray();
            java.util.List<String> sorted = new java.util.ArrayList<>(leaveDays);
            Collections.sort(sorted);
            for (String d : sorted) lds.put(d);
            p.put("leaveDays", lds);
            body.put("pattern", p);
        } catch (Exception ignored) {}
        new Thread(() -> {
            Api.Res r = Api.post(this, "/api/plan/rolling", body);
            runOnUiThread(() -> {
                busy = false;
                // The offset is captured before clearing, because removing all children collapses
                // the content and resets the scroll position.
                final int keepY = sv == null ? 0 : sv.getScrollY();
                page.removeAllViews();
                // On failure last keeps the previous result, and the page shows the server error
                // or a default message.
                if (!r.ok || r.data == null) {
                    page.addView(tip(r.error.isEmpty() ? "计算失败" : r.error));
                } else {
                    last = r.data;
                    render(r.data);
                    // Restored through post so it runs after the new content is laid out; an
                    // offset of 0 needs no restore.
                    if (sv != null && keepY > 0) sv.post(() -> sv.scrollTo(0, keepY));
                }
                // busy is already false here, so this load starts a real request using whatever
                // state the queued edits left.
                if (reloadQueued) { reloadQueued = false; load(); }
            });
        }).start();
    }

    /**
     * Re-renders only when a result is cached and the login state differs from the one seen at
     * render, for example after coming back from a login screen.
     */
    @Override protected void onResume() {
        super.onResume();
        boolean a = Api.loggedIn();
        if (last != null && a != authAtRender) { authAtRender = a; redraw(); }
    }

    /**
     * Appends the result cards to page in this order: header, conclusion, next step, timeline,
     * ticket schedule, segments, subscription, link. Callers must empty page first. Missing parts
     * of the response either skip their card or fall back to an empty object.
     */
    final void render(org.json.JSONObject d) {
        authAtRender = Api.loggedIn();
        org.json.JSONObject s = d.optJSONObject("totals");
        org.json.JSONObject next = d.optJSONObject("next");
        org.json.JSONArray tix = d.optJSONArray("tickets");
        org.json.JSONArray segs = d.optJSONArray("segments");
        org.json.JSONArray dailyArr = d.optJSONArray("daily");
        // Filled before timelineCard runs so that ticket activation days can be ringed in the bar.
        activateDates.clear();
        if (tix != null)
            for (int i = 0; i < tix.length(); i++) {
                org.json.JSONObject t = tix.optJSONObject(i);
                if (t != null && t.optString("activate").length() == 10)
                    activateDates.add(t.optString("activate"));
            }
        if (s == null) s = new org.json.JSONObject();

        page.addView(headerCard());
        page.addView(headCard(d, s));
        // Only a next step of type ticket gets the detailed card; anything else shows the variant
        // for a plan without cards.
        if (next != null && "ticket".equals(next.optString("type")))
            page.addView(nextCard(next, d.optJSONArray("segments")));
        else
            page.addView(nextCard(null, null));
        if (dailyArr != null) page.addView(timelineCard(dailyArr));
        if (tix != null && tix.length() > 0) page.addView(ticketsCard(tix, s));

        if (segs != null) {
            LinearLayout card = Ui.card(this);
            card.addView(titleRow("执行分段", "seg"));
            int n = 0;
            // At most eight segments with a non-zero ride count are listed. Zero-ride segments are
            // skipped without using a slot, and if none qualify a placeholder line is shown.
            for (int i = 0; i < segs.length() && n < 8; i++) {
                org.json.JSONObject g = segs.optJSONObject(i);
                if (g != null && g.optInt("rides") != 0) { card.addView(segRow(g)); n++; }
            }
            if (n == 0) card.addView(tip("这段区间没有乘车日"));
            page.addView(card);
        }

        page.addView(subCard(d));
        page.addView(monthToolLink());
    }

    private View monthToolLink() {
        TextView t = Ui.text(this, "按月周期测算 · 只想算一张卡？", 11.5f, Ui.SUB, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        // Opens MainActivity on tab 9.
        t.setOnClickListener(v -> openMain(this, TabBar.TAB_QUERY));
        LinearLayout w = Ui.column(this); w.addView(t);
        return w;
    }
    /**
     * Conclusion card with four parts: a start and length line, the total with a per-months
     * suffix, a savings badge, and a line with monthly and per-ride averages plus the ticket
     * count. The count is 0 when the tickets array is missing.
     */
    private View headCard(org.json.JSONObject d, org.json.JSONObject s) {
        LinearLayout card = Ui.card(this);
        card.addView(titleRow("规划结论", "hero"));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        sp.topMargin = Ui.dp(this, 2);
        card.addView(Ui.text(this, d.optString("from") + " 起 " + d.optInt("months") + " 个月 · 共 "
                + d.optInt("totalRides") + " 次乘车", 11, Ui.SUB, false), sp);

        LinearLayout total = Ui.row(this); total.setGravity(Gravity.BOTTOM);
        total.addView(Ui.text(this, "¥" + trim(s.optDouble("total")), 30, Ui.INK, true));
        TextView per = Ui.text(this, "/ " + d.optInt("months") + " 个月", 12, Ui.SUB, false);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        pp.leftMargin = Ui.dp(this, 6); pp.bottomMargin = Ui.dp(this, 5);
        total.addView(per, pp);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tp.topMargin = Ui.dp(this, 6);
        card.addView(total, tp);
        double save = s.optDouble("saving");
        // A missing saving comes back from optDouble as NaN, which fails the > 0 test, so the
        // badge is hidden.
        if (save > 0) {
            TextView sv = Ui.text(this, "比全程按次省 ¥" + trim(save)
                    + "（" + trim(s.optDouble("savingPercent")) + "%）", 11.5f, Ui.GREEN, true);
            sv.setBackground(Ui.round(this, Ui.dark ? 0xFF1D3328 : 0xFFEEF8F2, 7));
            sv.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            bp.topMargin = Ui.dp(this, 8); card.addView(sv, bp);
        }
        org.json.JSONArray tix = d.optJSONArray("tickets");
        card.addView(Ui.text(this, "月均 ¥" + trim(s.optDouble("perMonth"))
                + " · 单次均摊 ¥" + trim(s.optDouble("perRide"))
                + " · 计次票 " + (tix == null ? 0 : tix.length()) + " 张", 11, Ui.FAINT, false));
        return card;
    }

    /**
     * Card for the next action. A null n shows the fixed text for a plan with no ride card.
     * Otherwise the subtitle is one of three texts: the current card's count, remaining rides and
     * expiry when current exists; else gapDays and gapRides when gapDays is positive; else the
     * open-today text.
     */
    private View nextCard(org.json.JSONObject n, org.json.JSONArray segs) {
        LinearLayout card = Ui.column(this);
        card.setBackground(Ui.roundStroke(this, Ui.dark ? 0xFF3A2226 : 0xFFFDECEE,
                14, Ui.dark ? 0xFF4A2A30 : 0xFFF7CDD3, 1));
        card.setPadding(Ui.dp(this, 14), Ui.dp(this, 13), Ui.dp(this, 14), Ui.dp(this, 13));
        card.addView(Ui.text(this, "下一步该做什么", 11, Ui.RED, true));
        if (n == null) {
            card.addView(Ui.text(this, "不需要买次卡，全程按次最省", 16, Ui.INK, true));
            card.addView(Ui.text(this, "按你的乘车密度，9 折后的单程价已经低于次卡单价。",
                    11, Ui.SUB, false));
            return card;
        }
        String day = n.optString("date");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 6);
        card.addView(Ui.text(this, fmtDate(day) + " · " + n.optString("label"), 16, Ui.INK, true), lp);
        org.json.JSONObject cur = n.optJSONObject("current");
        TextView sub = Ui.text(this, cur != null
                ? "现有 " + cur.optInt("count") + " 次卡剩 "
                    + cur.optInt("remain") + " 次、可用至 "
                    + fmtDate(cur.optString("expire")) + "；之后按这个节奏继续。"
                : (n.optInt("gapDays") > 0 ? "先按次 " + n.optInt("gapDays") + " 天 · "
                    + n.optInt("gapRides") + " 次" : "今天开卡即可"), 11, Ui.SUB, false);
        sub.setLineSpacing(Ui.dp(this, 1), 1f);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(this, 6); card.addView(sub, rp);
        return card;
    }

    /**
     * Timeline card: filter chips with counts, an optional jump to the next activation, then one
     * row per month with a per-day colour bar, that month's cost and, for the open month, a
     * calendar. Cells come from the daily array; costs also use the tickets in last.
     */
    private View timelineCard(org.json.JSONArray daily) {
        LinearLayout card = Ui.card(this);
        card.addView(titleRow("一年时间轴", "timeline"));
        int nt = 0, nc = 0, nl = 0, nh = 0;
        for (int i = 0; i < daily.length(); i++) {
            org.json.JSONObject dd = daily.optJSONObject(i); if (dd == null) continue;
            // Ride-type counts are exclusive: a ticket day wins over an existing-card day, which
            // wins over a cash day. Leave and weekend/holiday counts are independent, so one day
            // can be counted by several chips, and the all chip shows the array length.
            if (dd.optInt("ticketIdx", -1) >= 0 && dd.optInt("ticket") > 0) nt++;
            else if (dd.optBoolean("existing") && dd.optInt("existingUse") > 0) nt++;
            else if (dd.optInt("cash") > 0) nc++;
            if (dd.optBoolean("leave")) nl++;
            String dt = dd.optString("dayType");
            if ("holiday".equals(dt) || "weekend".equals(dt)) nh++;
        }
        LinearLayout chips = Ui.row(this);
        chips.setPadding(0, Ui.dp(this, 9), Ui.dp(this, 4), Ui.dp(this, 3));
        chips.addView(chipView("全部 " + daily.length(), "all"));
        if (nt > 0) chips.addView(chipView("用卡 " + nt, "ticket"));
        if (nc > 0) chips.addView(chipView("按次 " + nc, "cash"));
        if (nl > 0) chips.addView(chipView("请假 " + nl, "leave"));
        if (nh > 0) chips.addView(chipView("假期 " + nh, "holiday"));
        // The jump chip appears only when the cached next step is a ticket with a 10-character
        // date.
        org.json.JSONObject nextTl = last == null ? null : last.optJSONObject("next");
        String nextDay = nextTl != null && "ticket".equals(nextTl.optString("type"))
                ? nextTl.optString("date") : "";
        if (nextDay.length() == 10) {
            TextView jump = Ui.text(this, "下次开卡 " + fmtDate(nextDay) + " ›", 11.5f, Ui.RED, true);
            jump.setGravity(Gravity.CENTER);
            jump.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
            jump.setBackground(Ui.roundStroke(this, Ui.dark ? 0xFF3A2226 : 0xFFFDECEE, 20, Ui.RED, 0.9f));
            LinearLayout.LayoutParams jlp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            jlp.leftMargin = Ui.dp(this, 8);
            String target = nextDay;
            // Opens that date's month and selects the day. redraw posts its scroll restore first
            // and scrollToMonth posts second, so the smooth scroll to the month runs last.
            jump.setOnClickListener(v -> { openMonth = target.substring(0, 7); selDate = target; redraw(); scrollToMonth(openMonth); });
            chips.addView(jump, jlp);
        }
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(this);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(chips); card.addView(hs);
        TextView hint = Ui.text(this, "点月份展开日历，点日期看当天安排", 10.5f, Ui.FAINT, false);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = Ui.dp(this, 2); hp.bottomMargin = Ui.dp(this, 2);
        card.addView(hint, hp);

        // Monthly cost keyed by yyyy-MM: each day's amount plus the price of every ticket
        // activated in that month. Example: day amounts 3 and 4 plus a ticket price of 100
        // activated in the same month give 107.
        java.util.Map<String, Double> mc = new java.util.HashMap<>();
        for (int i = 0; i < daily.length(); i++) {
            org.json.JSONObject d2 = daily.optJSONObject(i);
            if (d2 != null) {
                String yk = d2.optString("date").substring(0, 7);
                mc.put(yk, (mc.containsKey(yk) ? mc.get(yk) : 0) + d2.optDouble("amount", 0));
            }
        }
        org.json.JSONArray tix = last == null ? null : last.optJSONArray("tickets");
        if (tix != null)
            for (int i = 0; i < tix.length(); i++) {
                org.json.JSONObject t2 = tix.optJSONObject(i);
                if (t2 != null) {
                    String yk = t2.optString("activate").substring(0, 7);
                    mc.put(yk, (mc.containsKey(yk) ? mc.get(yk) : 0) + t2.optDouble("price", 0));
                }
            }
        // Consecutive daily entries with the same month prefix form one group, so the grouping
        // follows the array order; a month whose days were not adjacent would form two groups.
        java.util.List<java.util.List<org.json.JSONObject>> groups = new java.util.ArrayList<>();
        String curym = ""; java.util.List<org.json.JSONObject> gcur = null;
        for (int i = 0; i < daily.length(); i++) {
            org.json.JSONObject d2 = daily.optJSONObject(i); if (d2 == null) continue;
            String ym = d2.optString("date").substring(0, 7);
            if (!ym.equals(curym)) { gcur = new java.util.ArrayList<>(); groups.add(gcur); curym = ym; }
            gcur.add(d2);
        }
        for (int gi = 0; gi < groups.size(); gi++) {
            java.util.List<org.json.JSONObject> g = groups.get(gi);
            String ym = g.get(0).optString("date").substring(0, 7);
            boolean expanded = ym.equals(openMonth);
            LinearLayout row = Ui.column(this);
            // The tag lets findMonthView find this row when scrolling to a month.
            row.setTag(ym);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rp.topMargin = Ui.dp(this, gi == 0 ? 6 : 2);
            row.setPadding(Ui.dp(this, 6), 0, Ui.dp(this, 6), 0);
            if (expanded) row.setBackground(Ui.round(this, Ui.dark ? 0xFF24272C : Ui.SOFT, 10));
            // Tapping an expanded month collapses it, and tapping another month opens it. Either
            // way the day selection is cleared.
            View.OnClickListener toggle = v -> { openMonth = expanded ? "" : ym; selDate = ""; redraw(); };
            LinearLayout head = Ui.row(this);
            head.setGravity(Gravity.CENTER_VERTICAL);
            head.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 4));
            head.setOnClickListener(toggle);
            row.addView(head);
            TextView lb = Ui.text(this, Integer.parseInt(ym.substring(5)) + "月", 11, Ui.INK, true);
            lb.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 30), WRAP_CONTENT));
            head.addView(lb);
            TextView meta = Ui.text(this, monthMeta(g), 9.5f, Ui.FAINT, false);
            meta.setSingleLine(true); meta.setEllipsize(android.text.TextUtils.TruncateAt.END);
            head.addView(meta, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout bar = Ui.row(this);
            bar.setOnClickListener(toggle);
            final java.util.List<org.json.JSONObject> gf = g;
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 13));
            bp.topMargin = Ui.dp(this, 3); bp.bottomMargin = Ui.dp(this, 4);
            row.addView(bar, bp);
            // One weighted cell per day in the data. A cell that fails the filter is transparent,
            // a zero base colour draws an outline, and a ticket activation day gets a ring over
            // its fill or outline.
            for (int di = 0; di < gf.size(); di++) {
                org.json.JSONObject d2 = gf.get(di);
                View cell = new View(this);
                // Cells are not clickable, so a tap on a cell reaches the bar's toggle listener.
                cell.setClickable(false); cell.setFocusable(false);
                int base = cellColor(d2);
                boolean on = cellMatch(d2);
                boolean isTicketDay = activateDates.contains(d2.optString("date"));
                if (!on) { cell.setBackgroundColor(Color.TRANSPARENT); }
                else if (base == 0) {
                    GradientDrawable gg = Ui.roundStroke(this, Color.TRANSPARENT, 1.5f, Ui.LINE, 0.7f);
                    if (isTicketDay) gg.setStroke(Ui.dp(this, 1.8f), ringColor());
                    cell.setBackground(gg);
                } else if (isTicketDay) {
                    GradientDrawable gg = Ui.round(this, base, 1.5f);
                    gg.setStroke(Ui.dp(this, 1.8f), ringColor());
                    cell.setBackground(gg);
                } else cell.setBackground(Ui.round(this, base, 1.5f));
                bar.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            }
            // Calendar months are 0-based, hence the -1. Spacers pad the bar to the month's length
            // so a partial month keeps day-width cells. For example, 11 entries in a 30-day month
            // get 19 spacers, each cell takes 1/30 of the bar, and the spacers follow the data
            // cells.
            String[] ymp = ym.split("-");
            java.util.Calendar mc2 = java.util.Calendar.getInstance();
            mc2.set(Integer.parseInt(ymp[0]), Integer.parseInt(ymp[1]) - 1, 1);
            int dim = mc2.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
            for (int di = g.size(); di < dim; di++)
                bar.addView(new View(this), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            double mcost = mc.containsKey(ym) ? mc.get(ym) : 0;
            int nex = 0; for (org.json.JSONObject dd : g) if (dd.optBoolean("existing") && dd.optInt("existingUse") > 0) nex++;
            // Shows the cost when it is positive. Otherwise it shows an amber label when an owned
            // card was used that month, and nothing in any other case.
            TextView amt = Ui.text(this, mcost > 0 ? "¥" + trim(mcost) : (nex > 0 ? "已有卡" : ""),
                    10, (nex > 0 && mcost <= 0) ? Ui.AMBER : Ui.SUB, true);
            amt.setGravity(Gravity.END);
            amt.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 46), WRAP_CONTENT));
            head.addView(amt);
            TextView chev = Ui.text(this, expanded ? "▾" : "›", 12, Ui.FAINT, false);
            chev.setGravity(Gravity.CENTER);
            chev.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 12), WRAP_CONTENT));
            head.addView(chev);
            // Only the open month builds its calendar.
            if (expanded) row.addView(buildMonthCal(ym, g));
            card.addView(row, rp);
        }
        return card;
    }

    /**
     * Summary text for one month. Each day lands in at most one bucket, tested in the order leave,
     * owned card, ticket, cash, so a leave day is never counted as a ride day here. With every
     * bucket empty a no-ride text is returned.
     */
    private String monthMeta(java.util.List<org.json.JSONObject> g) {
        int nt = 0, nc = 0, nl = 0, nexi = 0;
        for (org.json.JSONObject x : g) {
            if (x.optBoolean("leave")) nl++;
            else if (x.optBoolean("existing") && x.optInt("existingUse") > 0) nexi++;
            else if (x.optInt("ticketIdx", -1) >= 0 && x.optInt("ticket") > 0) nt++;
            else if (x.optInt("cash") > 0) nc++;
        }
        StringBuilder s = new StringBuilder();
        if (nt > 0) s.append("用卡 ").append(nt).append(" 天");
        if (nexi > 0) s.append(s.length() > 0 ? " · " : "").append("已有卡 ").append(nexi).append(" 天");
        if (nc > 0) s.append(s.length() > 0 ? " · " : "").append("按次 ").append(nc).append(" 天");
        if (nl > 0) s.append(s.length() > 0 ? " · " : "").append("请假 ").append(nl).append(" 天");
        if (s.length() == 0) s.append("本月不乘车");
        return s.toString();
    }

    /**
     * Today's date in yyyy-MM-dd, compared with each calendar cell's date to mark today.
     */
    private String tipDate() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date());
    }

    /**
     * Searches two levels: the cards directly in page, then their children, which is where
     * timelineCard adds the month rows. An untagged view's tag becomes the string "null", which
     * never equals a yyyy-MM key.
     */
    private View findMonthView(String ym) {
        for (int i = 0; i < page.getChildCount(); i++) {
            View c = page.getChildAt(i);
            if (!(c instanceof ViewGroup)) continue;
            ViewGroup g = (ViewGroup) c;
            for (int j = 0; j < g.getChildCount(); j++) {
                View v = g.getChildAt(j);
                if (ym.equals(String.valueOf(v.getTag()))) return v;
            }
        }
        return null;
    }

    /**
     * Adds the getTop of v and of each ancestor until the scroll view is reached, giving v's
     * offset inside the scrolled content. Example: a row 120 px into the timeline card, with the
     * card 900 px into page and page at the top of the scroll view, gives 1020.
     */
    private int topInScroll(View v) {
        int y = 0;
        while (v != null && v != sv) {
            y += v.getTop();
            android.view.ViewParent p = v.getParent();
            if (!(p instanceof View)) break;
            v = (View) p;
        }
        return y;
    }

    /**
     * Posted so the search runs after the views built by redraw exist and are laid out. The target
     * sits a small margin above the row and is never below 0.
     */
    private void scrollToMonth(String ym) {
        if (sv == null) return;
        sv.post(() -> {
            View h = findMonthView(ym);
            if (h != null) sv.smoothScrollTo(0, Math.max(0, topInScroll(h) - Ui.dp(this, 10)));
        });
    }

    /**
     * Fill colour for a day, by priority: leave; a day using an owned card; a ticket day; a cash
     * day; weekend or holiday; an owned-card day with no use; a day with a ticket index but no
     * ticket rides; otherwise 0. paintDayCell compares three of these exact values to pick white
     * text, so a colour change must be made in both places.
     */
    private int cellColor(org.json.JSONObject d) {
        String dt = d.optString("dayType");
        boolean holOrWe = "holiday".equals(dt) || "weekend".equals(dt);
        boolean cash = d.optInt("cash") > 0;
        if (d.optBoolean("leave")) return 0xFF6F7BF7;
        if (d.optBoolean("existing") && d.optInt("existingUse") > 0) return 0xFFE8A33D;
        if (d.optInt("ticketIdx", -1) >= 0 && d.optInt("ticket") > 0) return Ui.RED;
        if (cash) return 0xFFF0A6B1;
        if (holOrWe) return Ui.dark ? 0xFF3B434F : 0xFFBDC5D1;
        if (d.optBoolean("existing")) return Ui.dark ? 0xFF3D3020 : 0xFFFBEFD9;
        if (d.optInt("ticketIdx", -1) >= 0) return Ui.dark ? 0xFF3A2226 : 0xFFF7D2D7;
        return Color.TRANSPARENT;
    }

    /**
     * Ring colour for activation days: translucent white in the dark theme, translucent near-black
     * in the light theme.
     */
    private int ringColor() {
        return Ui.dark ? 0xE6FFFFFF : 0xC714161A;
    }

    /**
     * Decides whether a day keeps its colour under the current filter. The ticket filter accepts
     * any day with ticket rides or owned-card use. The cash filter rejects days tied to an owned
     * card or a ticket index.
     */
    private boolean cellMatch(org.json.JSONObject d) {
        if ("all".equals(filter)) return true;
        if ("ticket".equals(filter))
            return d.optInt("ticket") > 0 || (d.optBoolean("existing") && d.optInt("existingUse") > 0);
        if ("cash".equals(filter))
            return !d.optBoolean("existing") && d.optInt("ticketIdx", -1) < 0 && d.optInt("cash") > 0;
        if ("leave".equals(filter)) return d.optBoolean("leave");
        if ("holiday".equals(filter)) {
            String dt = d.optString("dayType");
            return "holiday".equals(dt) || "weekend".equals(dt);
        }
        return true;
    }
    /**
     * Chip for one filter key. Tapping the active chip returns to all, tapping another selects it,
     * and the timeline is redrawn from cache.
     */
    private View chipView(String label, final String key) {
        boolean on = key.equals(filter);
        TextView c = Ui.text(this, label, 11.5f,
                on ? (Ui.dark ? 0xFF16181D : Color.WHITE) : Ui.SUB, true);
        c.setGravity(Gravity.CENTER);
        c.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        c.setBackground(Ui.round(this, on ? (Ui.dark ? 0xFFF2F3F5 : Ui.INK) : Ui.SOFT, 20));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        lp.rightMargin = Ui.dp(this, 6);
        c.setLayoutParams(lp);
        c.setOnClickListener(v -> { filter = key.equals(filter) ? "all" : key; redraw(); });
        return c;
    }

    /**
     * Re-renders the cached result without a request and restores the scroll offset after layout.
     * It does nothing before the first successful load.
     */
    private void redraw() {
        if (last == null) return;
        final int y = sv.getScrollY();
        page.removeAllViews();
        render(last);
        sv.post(() -> sv.scrollTo(0, y));
    }

    /**
     * Ticket schedule: a header with the count and ticketCost, then up to 14 rows of activation
     * date, ride count, price and expiry. Leftover rides are appended to the expiry and turn it
     * amber.
     */
    private View ticketsCard(org.json.JSONArray tix, org.json.JSONObject s) {
        LinearLayout card = Ui.card(this);
        LinearLayout head = Ui.row(this); head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(this, "开卡日程", 15, Ui.INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView tipB = infoBtn("tickets");
        head.addView(tipB);
        head.addView(Ui.text(this, tix.length() + " 张 · ¥" + trim(s.optDouble("ticketCost")),
                11, Ui.SUB, false));
        card.addView(head);
        for (int i = 0; i < tix.length() && i < 14; i++) {
            org.json.JSONObject t = tix.optJSONObject(i); if (t == null) continue;
            LinearLayout row = Ui.row(this); row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rp.topMargin = Ui.dp(this, 9);
            row.addView(Ui.text(this, fmtDate(t.optString("activate")), 13, Ui.INK, true),
                    new LinearLayout.LayoutParams(Ui.dp(this, 52), WRAP_CONTENT));
            row.addView(Ui.text(this, t.optInt("count") + " 次票", 12, Ui.SUB, false),
                    new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            row.addView(Ui.text(this, "¥" + t.optInt("price"), 12, Ui.INK, false),
                    new LinearLayout.LayoutParams(Ui.dp(this, 46), WRAP_CONTENT));
            TextView exp = Ui.text(this, "至 " + fmtDate(t.optString("expire"))
                    + (t.optInt("leftover") > 0 ? " 余" + t.optInt("leftover") : ""), 11,
                    t.optInt("leftover") > 0 ? Ui.AMBER : Ui.FAINT, false);
            exp.setGravity(Gravity.RIGHT);
            row.addView(exp, new LinearLayout.LayoutParams(Ui.dp(this, 92), WRAP_CONTENT));
            card.addView(row, rp);
        }
        return card;
    }

    /**
     * One segment line: a dot coloured as in the timeline (ticket, owned card, otherwise cash), a
     * text chosen by mode, an optional note, and the amount, or a dash when it is not positive.
     */
    private View segRow(org.json.JSONObject g) {
        LinearLayout r = Ui.row(this); r.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(this, 10);
        View dot = new View(this);
        dot.setBackground(Ui.circle(this, "ticket".equals(g.optString("mode")) ? Ui.RED
                : "card".equals(g.optString("mode")) ? 0xFFE8A33D : 0xFFF0A6B1));
        LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(Ui.dp(this, 7), Ui.dp(this, 7));
        dp2.rightMargin = Ui.dp(this, 8); dp2.topMargin = Ui.dp(this, 5);
        r.addView(dot, dp2);
        LinearLayout col = Ui.column(this);
        String t;
        if ("ticket".equals(g.optString("mode"))) {
            org.json.JSONObject tk = g.optJSONObject("ticket");
            // A missing ticket object leaves the count blank.
            t = fmtDate(g.optString("from")) + " 开 " + (tk == null ? "" : tk.optInt("count")) + " 次票";
        } else if ("card".equals(g.optString("mode"))) {
            t = fmtDate(g.optString("from")) + "–" + fmtDate(g.optString("to"))
                    + " 已有次卡覆盖 " + g.optInt("ticketRides") + " 次";
        } else {
            t = fmtDate(g.optString("from")) + "–" + fmtDate(g.optString("to"))
                    + " 按次 " + g.optInt("cashRides") + " 次";
        }
        col.addView(Ui.text(this, t, 13, Ui.INK, true));
        if (!g.optString("note").isEmpty())
            col.addView(Ui.text(this, g.optString("note"), 10.5f, Ui.FAINT, false));
        r.addView(col, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        double amt = g.optDouble("amount");
        r.addView(Ui.text(this, amt > 0 ? "¥" + trim(amt) : "—", 12, Ui.INK, true));
        return r;
    }

    /**
     * When logged out only a hint is shown; onResume re-renders on a login change, which brings in
     * the button.
     */
    private View subCard(final org.json.JSONObject d) {
        LinearLayout card = Ui.card(this);
        card.addView(titleRow("订阅", "sub"));
        if (!Api.loggedIn()) {
            TextView hint = Ui.text(this, "登录后可订阅", 13, Ui.FAINT, false);
            hint.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 44));
            hp.topMargin = Ui.dp(this, 10);
            card.addView(hint, hp);
            return card;
        }
        final TextView btn = Ui.text(this, "订阅这份持续计划", 14, Color.WHITE, true);
        btn.setGravity(Gravity.CENTER);
        btn.setBackground(Ui.round(this, Ui.RED, 12));
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        bp.topMargin = Ui.dp(this, 12); card.addView(btn, bp);
        btn.setOnClickListener(v -> subscribe(btn));
        return card;
    }

    /**
     * Disables the button and posts to /api/subscribe off the UI thread; the button is re-enabled
     * on the UI thread either way. On success hasSub becomes 1, which makes later launches without
     * a route forward to the main tab, and notifications are rescheduled. On failure the label is
     * reset and the error is shown.
     */
    private void subscribe(final TextView btn) {
        btn.setEnabled(false); btn.setText("订阅中…");
        org.json.JSONObject body = new org.json.JSONObject();
        try {
            body.put("mode", "rolling"); body.put("fare", fare);
            body.put("from", from); body.put("to", to);
            body.put("horizonMonths", 12); body.put("autoRenew", true);
            body.put("notifyEnabled", true);
            org.json.JSONObject p = new org.json.JSONObject();
            p.put("workday", workday); p.put("weekend", weekend);
            p.put("holiday", holiday); p.put("makeup", makeup);
            org.json.JSONArray lds = new org.json.JSONArray();
            java.util.List<String> sorted = new java.util.ArrayList<>(leaveDays);
            Collections.sort(sorted);
            for (String d : sorted) lds.put(d);
            p.put("leaveDays", lds);
            body.put("pattern", p);
            // Owned cards are sent under the key cards here, where load uses existing.
            if (!existing.isEmpty()) {
                org.json.JSONArray ce = new org.json.JSONArray();
                for (org.json.JSONObject e : existing) ce.put(e);
                body.put("cards", ce);
            }
        } catch (Exception ignored) {}
        new Thread(() -> {
            Api.Res r = Api.post(this, "/api/subscribe", body);
            runOnUiThread(() -> {
                btn.setEnabled(true);
                if (r.ok) {
                    btn.setText("已订阅 ✓"); Store.set(this, "hasSub", "1");
                    SlotNotify.scheduleFromStore(this);
                } else {
                    btn.setText("订阅这份持续计划");
                    Toast.makeText(this, r.error.isEmpty() ? "订阅失败" : r.error, Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Centred text used for the loading placeholder, error messages and the empty-segment line.
     */
    private View tip(String s) {
        TextView t = Ui.text(this, s, 13, Ui.FAINT, false);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 40));
        return t;
    }
    private String routeText() {
        if (from.isEmpty() && to.isEmpty()) return "选择通勤区间";
        return (from.isEmpty() ? "起点" : from) + " → " + (to.isEmpty() ? "终点" : to);
    }

    /**
     * Editable inputs: station buttons with a swap, the fare with manual edit and refresh, four
     * ride counters, the owned-card list with its add button, and the period choice. Most inputs,
     * adding and removing a card among them, save and call load.
     */
    private View headerCard() {
        LinearLayout card = Ui.card(this);

        LinearLayout route = Ui.row(this);
        route.setGravity(Gravity.CENTER_VERTICAL);
        View a = stationBtn(from, "选择起点", true);
        View b = stationBtn(to, "选择终点", false);
        TextView swap = Ui.text(this, "⇄", 15, Ui.SUB, false);
        swap.setGravity(Gravity.CENTER);
        swap.setBackground(Ui.round(this, Ui.SOFT, 8));
        // Swapping keeps the current fare and does not query a new one.
        swap.setOnClickListener(v -> {
            String t = from; from = to; to = t;
            saveRoute(); load();
        });
        LinearLayout.LayoutParams swp = new LinearLayout.LayoutParams(Ui.dp(this, 30), Ui.dp(this, 34));
        swp.leftMargin = Ui.dp(this, 6); swp.rightMargin = Ui.dp(this, 6);
        route.addView(a, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        route.addView(swap, swp);
        route.addView(b, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        card.addView(route);

        LinearLayout fr = block(card, 10);
        fr.setGravity(Gravity.CENTER_VERTICAL);
        fr.addView(Ui.text(this, "单程票价", 11.5f, Ui.SUB, false));
        final TextView fareV = Ui.text(this, "¥" + trim(fare), 14, Ui.INK, true);
        fareV.setGravity(Gravity.CENTER);
        fareV.setPadding(Ui.dp(this, 10), Ui.dp(this, 3), Ui.dp(this, 10), Ui.dp(this, 3));
        fareV.setBackground(Ui.round(this, Ui.INPUT, 8));
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        fp.leftMargin = Ui.dp(this, 8); fr.addView(fareV, fp);
        fareV.setOnClickListener(v -> editFare());
        TextView yuan = Ui.text(this, "元", 11, Ui.FAINT, false);
        LinearLayout.LayoutParams yp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        yp.leftMargin = Ui.dp(this, 4); fr.addView(yuan, yp);
        // Appears only after fetchFare or editFare has set a source.
        if (!fareSource.isEmpty()) {
            TextView src = Ui.text(this, fareSource, 9.5f, Ui.FAINT, false);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            sp.leftMargin = Ui.dp(this, 6); fr.addView(src, sp);
        }
        fr.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        TextView refresh = Ui.text(this, "↻ 刷新票价", 11.5f, Ui.RED, true);
        refresh.setPadding(Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
        refresh.setOnClickListener(v -> fetchFare(true));
        fr.addView(refresh);

        LinearLayout wd = block(card, 12);
        wd.setGravity(Gravity.CENTER_VERTICAL);
        wd.addView(Ui.text(this, "每周乘车", 11.5f, Ui.SUB, false));
        wd.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        wd.addView(Ui.text(this, "每天几次", 9.5f, Ui.FAINT, false));

        LinearLayout presets = Ui.row(this); presets.setGravity(Gravity.CENTER_VERTICAL);
        String[] names = {"工作日", "周末", "假日", "调休"};
        for (int i = 0; i < 4; i++) {
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i > 0) np.leftMargin = Ui.dp(this, 6);
            presets.addView(rideCell(names[i], i), np);
        }
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pp.topMargin = Ui.dp(this, 7); card.addView(presets, pp);

        LinearLayout ch = block(card, 12);
        ch.setGravity(Gravity.CENTER_VERTICAL);
        ch.addView(Ui.text(this, "已有次卡", 11.5f, Ui.SUB, false));
        ch.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        ch.addView(Ui.text(this, existing.isEmpty() ? "未录入" : existing.size() + " 张", 9.5f, Ui.FAINT, false));
        if (existing.isEmpty()) {
            TextView eh = Ui.text(this, "已经买过、还没用完的次卡可以录进来，只算剩余次数，不重复计钱。",
                    10.5f, Ui.FAINT, false);
            eh.setLineSpacing(Ui.dp(this, 1), 1f);
            LinearLayout.LayoutParams ehp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            ehp.topMargin = Ui.dp(this, 6); card.addView(eh, ehp);
        } else {
            // Each row gets the index that its delete action removes.
            for (int i = 0; i < existing.size(); i++) card.addView(existingRow(i, existing.get(i)));
        }
        final TextView add = Ui.text(this, "＋ 录入已购的次卡", 11.5f, Ui.RED, true);
        add.setGravity(Gravity.CENTER);
        add.setBackground(Ui.round(this, Ui.dark ? 0xFF3A2226 : Ui.RED_SOFT, 9));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 34));
        ap.topMargin = Ui.dp(this, 7); card.addView(add, ap);
        add.setOnClickListener(v -> addExisting());

        LinearLayout pl = block(card, 12);
        pl.setGravity(Gravity.CENTER_VERTICAL);
        pl.addView(Ui.text(this, "规划周期", 11.5f, Ui.SUB, false));
        pl.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        pl.addView(Ui.text(this, "越长越省，但算得越久", 9.5f, Ui.FAINT, false));
        LinearLayout per = Ui.row(this);
        int[] ms = {6, 12, 24};
        for (int i = 0; i < 3; i++) {
            final int m = ms[i];
            boolean on = m == months;
            TextView c = Ui.text(this, m + " 个月", 11.5f, on ? Color.WHITE : Ui.SUB, true);
            c.setGravity(Gravity.CENTER);
            c.setBackground(Ui.round(this, on ? Ui.RED : Ui.SOFT, 9));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.dp(this, 32), 1);
            if (i > 0) cp.leftMargin = Ui.dp(this, 6);
            // Re-selecting the current period does nothing; otherwise the choice is saved under
            // planMonths and the plan reloaded.
            c.setOnClickListener(v -> {
                if (months == m) return;
                months = m; Store.set(this, "planMonths", String.valueOf(months)); load();
            });
            per.addView(c, cp);
        }
        LinearLayout.LayoutParams pp2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        pp2.topMargin = Ui.dp(this, 7); card.addView(per, pp2);
        return card;
    }

    /**
     * Adds a full-width row to card at once, with the given top margin, and returns it for the
     * caller to fill.
     */
    private LinearLayout block(LinearLayout card, int topDp) {
        LinearLayout b = Ui.row(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, topDp);
        b.setLayoutParams(bp);
        card.addView(b);
        return b;
    }

    /**
     * Counter for day kind i, with indices as in pattern. Each tap stays within 0..6, updates the
     * value label, saves the route and reloads the plan.
     */
    private View rideCell(String label, final int i) {
        LinearLayout c = Ui.column(this); c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(Ui.dp(this, 4), Ui.dp(this, 7), Ui.dp(this, 4), Ui.dp(this, 7));
        c.setBackground(Ui.round(this, Ui.INPUT, 9));
        c.addView(Ui.text(this, label, 9.5f, Ui.SUB, false));
        LinearLayout counter = Ui.row(this); counter.setGravity(Gravity.CENTER_VERTICAL);
        final TextView v = Ui.text(this, String.valueOf(pattern(i)), 12.5f, Ui.INK, true);
        v.setGravity(Gravity.CENTER);
        TextView m = miniStep("−");
        TextView p = miniStep("＋");
        m.setOnClickListener(x -> {
            int val = pattern(i);
            if (val <= 0) return;
            setPattern(i, val - 1);
            v.setText(String.valueOf(pattern(i))); saveRoute(); load();
        });
        p.setOnClickListener(x -> {
            int val = pattern(i);
            if (val >= 6) return;
            setPattern(i, val + 1);
            v.setText(String.valueOf(pattern(i))); saveRoute(); load();
        });
        counter.addView(m); counter.addView(v, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        counter.addView(p);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cp.topMargin = Ui.dp(this, 2); c.addView(counter, cp);
        return c;
    }

    private TextView miniStep(String s) {
        TextView b = Ui.text(this, s, 12, Ui.SUB, false); b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.roundStroke(this, Ui.CARD, 6, Ui.LINE, 0.8f));
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 17), Ui.dp(this, 17)));
        return b;
    }

    /**
     * Index 0 is workday, 1 weekend, 2 holiday, and any other value is makeup.
     */
    private int pattern(int i) {
        return i == 0 ? workday : i == 1 ? weekend : i == 2 ? holiday : makeup;
    }

    /**
     * Clamps before storing, so 7 becomes 6 and -1 becomes 0.
     */
    private void setPattern(int i, int v) {
        v = Math.max(0, Math.min(6, v));
        if (i == 0) workday = v; else if (i == 1) weekend = v; else if (i == 2) holiday = v; else makeup = v;
    }

    /**
     * Row for one owned card showing activation date, count (45 when missing) and used (0 when
     * missing). Remaining rides are clamped at 0, so count 35 with used 40 shows 0. The delete
     * mark removes by the index captured when the row was built, saves the list and reloads the
     * plan.
     */
    private View existingRow(final int idx, org.json.JSONObject e) {
        LinearLayout r = Ui.row(this); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(Ui.dp(this, 9), Ui.dp(this, 7), Ui.dp(this, 6), Ui.dp(this, 7));
        r.setBackground(Ui.round(this, Ui.ROW, 9));
        int cnt = e.optInt("count", 45), used = e.optInt("used", 0);
        r.addView(Ui.text(this, fmtDate(e.optString("activate")) + " · "
                + cnt + " 次票 · 已用 " + used + " 次", 11, Ui.INK, false),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        r.addView(Ui.text(this, "剩 " + Math.max(0, cnt - used) + " 次", 10, Ui.FAINT, false));
        final TextView del = Ui.text(this, "×", 14, Ui.FAINT, false);
        del.setGravity(Gravity.CENTER);
        del.setPadding(Ui.dp(this, 8), 0, Ui.dp(this, 2), 0);
        del.setOnClickListener(v -> { existing.remove(idx); saveExisting(); load(); });
        r.addView(del);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        rp.topMargin = Ui.dp(this, 6); r.setLayoutParams(rp);
        return r;
    }

    /**
     * Decimal dialog prefilled with the current fare. Values from 1 to 30 are accepted. An
     * unparsable or out-of-range entry shows a toast and keeps the fare; an accepted one is marked
     * manual, saved and the plan reloaded.
     */
    private void editFare() {
        final android.widget.EditText ed = new android.widget.EditText(this);
        ed.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ed.setText(trim(fare)); ed.setSelection(ed.getText().length());
        new android.app.AlertDialog.Builder(this).setTitle("单程票价")
                .setMessage("填官方票价，1–30 元。改完会自动重算。")
                .setView(ed).setNegativeButton("取消", null)
                .setPositiveButton("确定", (x, y) -> {
                    double v;
                    try { v = Double.parseDouble(ed.getText().toString().trim()); }
                    catch (Exception e) { toast("请填数字"); return; }
                    if (!(v < 1) && !(v > 30)) { fare = v; fareSource = "手动"; saveRoute(); load(); return; }
                    toast("票价要在 1–30 元之间");
                }).show();
    }

    /**
     * Dialog for adding an owned card, refused once four are stored. One-element arrays hold the
     * choices so the click lambdas can change them. Count starts at 45 with its button
     * highlighted, used at 0, activation at today.
     */
    private void addExisting() {
        if (existing.size() >= 4) { toast("最多录 4 张已购的次卡"); return; }
        LinearLayout body = Ui.column(this);
        int p = Ui.dp(this, 18); body.setPadding(p, Ui.dp(this, 8), p, 0);

        final int[] count = {45}; final int[] used = {0};
        final String[] activate = {today()};

        body.addView(Ui.text(this, "票种", 11.5f, Ui.SUB, false));
        final TextView[] typeBtns = new TextView[4];
        int[] opts = {35, 45, 60, 90};
        LinearLayout trow = Ui.row(this);
        for (int i = 0; i < 4; i++) {
            final int n = opts[i];
            TextView t = Ui.text(this, n + " 次", 11.5f, Ui.SUB, true);
            t.setGravity(Gravity.CENTER);
            t.setBackground(Ui.round(this, Ui.SOFT, 9));
            typeBtns[i] = t;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 32), 1);
            if (i > 0) lp.leftMargin = Ui.dp(this, 6);
            final int chipIdx = i;
            t.setOnClickListener(v -> {
                // Choosing a smaller count lowers used to match, so used 50 followed by choosing
                // 45 sets used to 45.
                count[0] = n; if (used[0] > n) used[0] = n;
                for (int j = 0; j < typeBtns.length; j++) {
                    boolean on = j == chipIdx;
                    typeBtns[j].setTextColor(on ? Color.WHITE : Ui.SUB);
                    typeBtns[j].setBackground(Ui.round(this, on ? Ui.RED : Ui.SOFT, 9));
                }
            });
            trow.addView(t, lp);
        }
        typeBtns[1].setTextColor(Color.WHITE);
        typeBtns[1].setBackground(Ui.round(this, Ui.RED, 9));
        LinearLayout.LayoutParams trp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        trp.topMargin = Ui.dp(this, 7); body.addView(trow, trp);

        LinearLayout urow = Ui.row(this); urow.setGravity(Gravity.CENTER_VERTICAL);
        urow.addView(Ui.text(this, "已用次数", 11.5f, Ui.SUB, false));
        urow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        final TextView uv = Ui.text(this, "0", 13, Ui.INK, true);
        uv.setGravity(Gravity.CENTER);
        final TextView um = miniStep("−"), up = miniStep("＋");
        // The stepper keeps used between 0 and the selected count.
        um.setOnClickListener(v -> { if (used[0] > 0) uv.setText(String.valueOf(--used[0])); });
        up.setOnClickListener(v -> { if (used[0] < count[0]) uv.setText(String.valueOf(++used[0])); });
        urow.addView(um); urow.addView(uv, new LinearLayout.LayoutParams(Ui.dp(this, 34), WRAP_CONTENT)); urow.addView(up);
        LinearLayout.LayoutParams urp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        urp.topMargin = Ui.dp(this, 12); body.addView(urow, urp);

        LinearLayout arow = Ui.row(this); arow.setGravity(Gravity.CENTER_VERTICAL);
        arow.addView(Ui.text(this, "激活日", 11.5f, Ui.SUB, false));
        arow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        final TextView av = Ui.text(this, fmtDate(activate[0]), 12, Ui.INK, true);
        av.setPadding(Ui.dp(this, 10), Ui.dp(this, 5), Ui.dp(this, 10), Ui.dp(this, 5));
        av.setBackground(Ui.roundStroke(this, Ui.CARD, 8, Ui.LINE, 0.9f));
        av.setOnClickListener(v -> {
            // The date is split from yyyy-MM-dd. DatePickerDialog months are 0-based, hence mo - 1
            // going in and mm + 1 coming back, and pad2 restores the two-digit form.
            int y = Integer.parseInt(activate[0].substring(0, 4));
            int mo = Integer.parseInt(activate[0].substring(5, 7));
            int dd = Integer.parseInt(activate[0].substring(8, 10));
            new android.app.DatePickerDialog(this, (pk, yy, mm, day) -> {
                activate[0] = yy + "-" + pad2(mm + 1) + "-" + pad2(day);
                av.setText(fmtDate(activate[0]));
            }, y, mo - 1, dd).show();
        });
        arow.addView(av);
        LinearLayout.LayoutParams arp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        arp.topMargin = Ui.dp(this, 12); body.addView(arow, arp);

        TextView note = Ui.text(this, "已用次数不含今天；不填就按通勤模板估算。", 10, Ui.FAINT, false);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        np.topMargin = Ui.dp(this, 12); body.addView(note, np);

        new android.app.AlertDialog.Builder(this).setTitle("录入已有的次卡").setView(body)
                .setNegativeButton("取消", null)
                .setPositiveButton("添加", (x, y) -> {
                    // The new card is stored, then the plan is reloaded with it.
                    try {
                        org.json.JSONObject e = new org.json.JSONObject();
                        e.put("activate", activate[0]);
                        e.put("count", count[0]); e.put("used", used[0]);
                        existing.add(e); saveExisting();
                        load();
                    } catch (Exception ignore) {}
                }).show();
    }

    /**
     * Digits 0 to 9 get a leading zero, so 7 gives 07; values from 10 up are unchanged.
     */
    private static String pad2(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /**
     * Today as yyyy-MM-dd, used as the default activation date.
     */
    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date());
    }

    /**
     * Writes the list as a JSON array under planExisting, the key that onCreate reads back.
     */
    private void saveExisting() {
        org.json.JSONArray ea = new org.json.JSONArray();
        for (org.json.JSONObject e : existing) ea.put(e);
        Store.set(this, "planExisting", ea.toString());
    }

    /**
     * Station field: the hint in faint text when empty, otherwise the name plus one badge per line
     * from MetroData.linesOf. Tapping opens the picker for that end.
     */
    private View stationBtn(String name, String hint, final boolean isFrom) {
        boolean empty = name == null || name.isEmpty();
        LinearLayout b = Ui.row(this); b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        b.setBackground(Ui.roundStroke(this, Ui.INPUT, 10, Ui.LINE, 0.8f));
        TextView t = Ui.text(this, empty ? hint : name, 13, empty ? Ui.FAINT : Ui.INK, !empty);
        t.setSingleLine(true); t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        b.addView(t, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (!empty)
            for (String line : MetroData.load(this).linesOf(name)) {
                TextView bd = Ui.badge(this, line, shortLine(line));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                lp.leftMargin = Ui.dp(this, 4); b.addView(bd, lp);
            }
        b.setOnClickListener(v -> pickStation(isFrom));
        return b;
    }

    /**
     * Badge label: "41" gets a fixed label, numeric strings lose leading zeros through parseInt
     * (so "03" gives "3"), and anything else is shown unchanged.
     */
    private String shortLine(String line) {
        if ("41".equals(line)) return "浦江";
        try { return String.valueOf(Integer.parseInt(line)); } catch (Exception e) { return line; }
    }

    /**
     * Saves the route, the fare and the four ride counts under the keys onCreate reads; null
     * endpoints are saved as empty.
     */
    private void saveRoute() {
        Store.set(this, "routeFrom", from == null ? "" : from);
        Store.set(this, "routeTo", to == null ? "" : to);
        Store.set(this, "routeFare", String.valueOf(fare));
        Store.set(this, "routeWorkday", String.valueOf(workday));
        Store.set(this, "routeWeekend", String.valueOf(weekend));
        Store.set(this, "routeHoliday", String.valueOf(holiday));
        Store.set(this, "routeMakeup", String.valueOf(makeup));
    }

    /**
     * Queries /api/fare for the current endpoints, skipping when either is empty. With force it
     * shows toasts and sends refresh true, and only a positive fare from the response is accepted.
     */
    final void fetchFare(boolean force) {
        if (from.isEmpty() || to.isEmpty()) return;
        if (force) toast("正在向官方接口查询…");
        org.json.JSONObject body = new org.json.JSONObject();
        try { body.put("from", from); body.put("to", to); body.put("refresh", force); }
        catch (Exception ignored) {}
        new Thread(() -> {
            Api.Res r = Api.post(this, "/api/fare", body);
            runOnUiThread(() -> {
                if (r.ok && r.data != null && r.data.optDouble("fare", 0) > 0) {
                    double prev = fare;
                    fare = r.data.optDouble("fare"); fareSource = r.data.optString("source", "");
                    saveRoute();
                    // A change beyond 1e-9 reloads the plan. An unchanged fare redraws from cache
                    // so the new source shows without a request, or loads when nothing is cached.
                    // For example, previous 5 and new 5 redraws, while new 6 reloads.
                    boolean changed = Math.abs(fare - prev) > 1e-9;
                    if (force) toast("已刷新：单程 " + trim(fare) + " 元");
                    if (changed) load(); else if (last != null) redraw(); else load();
                } else if (force) {
                    toast("官方接口没响应，保留当前票价");
                }
            });
        }).start();
    }

    /**
     * The chosen name replaces one end and is saved, then fetchFare and load both start. load runs
     * with the old fare; if the fare changes, fetchFare's own load is queued behind it through
     * reloadQueued.
     */
    private void pickStation(final boolean isFrom) {
        StationPicker picker = new StationPicker(this, MetroData.load(this),
                isFrom ? "选择起点" : "选择终点",
                isFrom ? from : to,
                name -> {
                    if (isFrom) from = name; else to = name;
                    saveRoute(); fetchFare(false); load();
                });
        picker.show();
    }

    /**
     * Month calendar: a Monday-first weekday header with the last two columns highlighted, then
     * six rows of seven cells. Days without data are still drawn, dimmed by paintDayCell.
     */
    private View buildMonthCal(String ym, java.util.List<org.json.JSONObject> group) {
        LinearLayout cal = Ui.column(this);
        cal.setPadding(0, Ui.dp(this, 2), 0, Ui.dp(this, 6));
        java.util.Map<String, org.json.JSONObject> byDay = new java.util.HashMap<>();
        for (org.json.JSONObject d : group) byDay.put(d.optString("date"), d);

        String[] wk = {"一", "二", "三", "四", "五", "六", "日"};
        LinearLayout head = Ui.row(this);
        for (int i = 0; i < 7; i++) {
            TextView h = Ui.text(this, wk[i], 9.5f, i >= 5 ? Ui.RED : Ui.FAINT, false);
            h.setGravity(Gravity.CENTER);
            head.addView(h, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        hp.topMargin = Ui.dp(this, 6); cal.addView(head, hp);

        String[] p = ym.split("-");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, 1);
        // Column of the 1st in a Monday-first week.
        int first = (c.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        // n is the day number for each cell. With first = 2, row 0 gives -1, 0, 1, 2 and so on, so
        // columns 0 and 1 stay blank. Six rows hold 42 cells, enough for a 31-day month starting
        // in column 6 (6 + 31 = 37).
        for (int r = 0; r < 6; r++) {
            LinearLayout row = Ui.row(this);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rp.topMargin = Ui.dp(this, 3);
            for (int col = 0; col < 7; col++) {
                int n = r * 7 + col - first + 1;
                if (n < 1 || n > days) { row.addView(new View(this),
                        new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1)); continue; }
                String date = ym + "-" + (n < 10 ? "0" + n : String.valueOf(n));
                final org.json.JSONObject day = byDay.get(date);
                TextView cell = Ui.text(this, String.valueOf(n), 11.5f, Ui.INK, false);
                cell.setGravity(Gravity.CENTER);
                paintDayCell(cell, day, date);
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, Ui.dp(this, 38), 1);
                cp.leftMargin = Ui.dp(this, 1.5f); cp.rightMargin = Ui.dp(this, 1.5f);
                // Tapping the selected day clears the selection, and tapping any other day selects
                // it; both then redraw.
                cell.setOnClickListener(v -> { selDate = selDate.equals(date) ? "" : date; redraw(); });
                row.addView(cell, cp);
            }
            cal.addView(row, rp);
        }
        // The detail box appears only when the selected date is in this month and has data.
        if (selDate.startsWith(ym) && byDay.containsKey(selDate))
            cal.addView(dayDetail(selDate, byDay.get(selDate)));
        cal.addView(leaveStrip(ym));
        return cal;
    }

    /**
     * Detail for one day: the date with any holiday name, planned rides (0 on leave), and how the
     * day is covered, by the same priority as cellColor. It adds the amount when positive and a
     * button that toggles the day as leave.
     */
    private View dayDetail(String date, org.json.JSONObject d) {
        LinearLayout box = Ui.column(this);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        bp.topMargin = Ui.dp(this, 6); box.setPadding(Ui.dp(this, 10), Ui.dp(this, 7),
                Ui.dp(this, 10), Ui.dp(this, 9));
        box.setBackground(Ui.roundStroke(this, Ui.dark ? 0xFF202329 : Color.WHITE,
                10, Ui.LINE, 0.8f));
        boolean leave = d.optBoolean("leave");
        boolean ticket = d.optInt("ticketIdx", -1) >= 0 && d.optInt("ticket") > 0;
        boolean exi = d.optBoolean("existing") && d.optInt("existingUse") > 0;
        String mode = leave ? "请假（按不乘车算）" : exi ? "已有次卡" : ticket ? "计次票"
                : d.optInt("cash") > 0 ? "按次乘车"
                : "holiday".equals(d.optString("dayType")) ? "法定假日"
                : "weekend".equals(d.optString("dayType")) ? "周末" : "不乘车";
        String name = d.optString("holidayName");
        box.addView(detailRow("日期", date.replace("-", "/") + (name.isEmpty() ? "" : " · " + name)));
        box.addView(detailRow("计划", (leave ? 0 : d.optInt("rides")) + " 次"));
        box.addView(detailRow("方式", mode + (ticket ? " · 扣 " + d.optInt("ticket") + " 次" : "")
                + (exi ? " · 扣 " + d.optInt("existingUse") + " 次" : "")));
        if (d.optDouble("amount", 0) > 0)
            box.addView(detailRow("实付", "¥" + yuan(d.optDouble("amount"))));
        // The leave state here comes from the response's leave flag, while the calendar cell reads
        // leaveDays directly.
        TextView lv = Ui.text(this, leave ? "取消请假" : "标为请假", 11.5f,
                leave ? Ui.SUB : 0xFF5B62C8, true);
        lv.setGravity(Gravity.CENTER);
        lv.setBackground(Ui.round(this, leave ? Ui.SOFT : (Ui.dark ? 0xFF2A2C38 : 0xFFEDEEFC), 9));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(WRAP_CONTENT, Ui.dp(this, 30));
        lp2.topMargin = Ui.dp(this, 7); lv.setPadding(Ui.dp(this, 14), 0, Ui.dp(this, 14), 0);
        lv.setOnClickListener(v -> toggleLeave(date));
        box.addView(lv, lp2);
        return box;
    }

    private View detailRow(String k, String v) {
        LinearLayout r = Ui.row(this); r.setPadding(0, Ui.dp(this, 1), 0, Ui.dp(this, 1));
        TextView kt = Ui.text(this, k, 10.5f, Ui.FAINT, false);
        kt.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 34), WRAP_CONTENT)); r.addView(kt);
        r.addView(Ui.text(this, v, 11.5f, Ui.INK, false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        return r;
    }

    /**
     * Strip under the calendar listing this month's leave days: up to five day numbers with a
     * trailing marker beyond that, or a hint when there are none. Its clear action removes only
     * this month's days, then saves and reloads.
     */
    private View leaveStrip(String ym) {
        java.util.List<String> days = new java.util.ArrayList<>();
        for (String d : leaveDays) if (d.startsWith(ym)) days.add(d);
        Collections.sort(days);
        LinearLayout strip = Ui.row(this); strip.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.topMargin = Ui.dp(this, 7);
        strip.setPadding(Ui.dp(this, 8), Ui.dp(this, 5), Ui.dp(this, 6), Ui.dp(this, 5));
        strip.setBackground(Ui.round(this, Ui.dark ? 0xFF2A2C38 : 0xFFEDEEFC, 9));
        TextView tag = Ui.text(this, "休", 9.5f, Color.WHITE, true);
        tag.setGravity(Gravity.CENTER); tag.setBackground(Ui.round(this, 0xFF6F7BF7, 7));
        tag.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18)));
        strip.addView(tag);
        String text;
        if (days.isEmpty()) text = "点日期可标为请假 · 请假日按不乘车算";
        else {
            StringBuilder s = new StringBuilder("本月请假 " + days.size() + " 天 · ");
            for (int i = 0; i < days.size() && i < 5; i++)
                s.append(i > 0 ? "、" : "").append(Integer.parseInt(days.get(i).substring(8, 10))).append(" 号");
            if (days.size() > 5) s.append(" 等");
            text = s.toString();
        }
        TextView t = Ui.text(this, text, 10, days.isEmpty() ? Ui.FAINT : 0xFF5B62C8, false);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        tp.leftMargin = Ui.dp(this, 6); strip.addView(t, tp);
        if (!days.isEmpty()) {
            TextView clr = Ui.text(this, "清除", 10, Ui.SUB, true);
            clr.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
            clr.setOnClickListener(v -> { leaveDays.removeAll(monthLeave(ym)); applyLeave(); });
            strip.addView(clr);
        }
        return strip;
    }

    /**
     * Iterates a copy of the set and returns the dates that carry the given yyyy-MM prefix.
     */
    private java.util.List<String> monthLeave(String ym) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String d : new java.util.ArrayList<>(leaveDays)) if (d.startsWith(ym)) out.add(d);
        return out;
    }

    /**
     * Adds or removes the date, then saves and reloads so the server recomputes with it.
     */
    private void toggleLeave(String date) {
        if (leaveDays.contains(date)) leaveDays.remove(date); else leaveDays.add(date);
        applyLeave();
    }

    /**
     * Saves the set sorted and comma-joined under planLeaveDays, the format that onCreate splits,
     * then reloads.
     */
    private void applyLeave() {
        Store.set(this, "planLeaveDays", joinSet(leaveDays));
        load();
    }

    /**
     * A whole number when within 0.005 of one, otherwise two decimals: 12.004 gives 12 and 12.5
     * gives 12.50.
     */
    private String yuan(double v) {
        long r = Math.round(v);
        return Math.abs(v - r) < 0.005 ? String.valueOf(r) : String.format("%.2f", v);
    }


    /**
     * A date in leaveDays always shows the leave fill. A date without data is transparent and
     * dimmed to 0.4. Otherwise cellColor sets the fill, and the three strongest fills get white
     * text. The selected date's stroke takes precedence over the today stroke.
     */
    private void paintDayCell(TextView cell, org.json.JSONObject d, String date) {
        boolean leaveOn = leaveDays.contains(date);
        int fill;
        int textColor;
        if (leaveOn) {
            fill = 0xFF6F7BF7; textColor = Color.WHITE;
        } else if (d == null) {
            fill = Color.TRANSPARENT; textColor = Ui.FAINT;
        } else {
            int bg = cellColor(d);
            fill = bg;
            textColor = bg == 0 ? Ui.SUB
                    : (bg == Ui.RED || bg == 0xFFF0A6B1 || bg == 0xFFE8A33D) ? Color.WHITE
                      : (Ui.dark ? 0xFFB9BEC7 : 0xFF5D6675);
        }
        cell.setTextColor(textColor);
        GradientDrawable bgg = Ui.round(this, fill, 9);
        if (date.equals(selDate)) bgg.setStroke(Ui.dp(this, 1.6f), Ui.INK);
        else if (date.equals(tipDate())) bgg.setStroke(Ui.dp(this, 1.4f),
                Ui.dark ? 0xFFE8EAEE : 0xFF43464E);
        cell.setBackground(bgg);
        cell.setAlpha(d == null ? 0.4f : 1f);
    }

    /**
     * Sorted and comma-joined with no trailing separator, so two dates come out in ascending order
     * with one comma between them.
     */
    private String joinSet(java.util.Set<String> s) {
        java.util.List<String> a = new java.util.ArrayList<>(s);
        Collections.sort(a);
        StringBuilder sb = new StringBuilder();
        for (String x : a) { if (sb.length() > 0) sb.append(","); sb.append(x); }
        return sb.toString();
    }

    private TextView stepBtn(String t) {
        TextView b = Ui.text(this, t, 15, Ui.INK, false);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.roundStroke(this, Ui.CARD, 8, Ui.LINE, 0.9f));
        b.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28)));
        return b;
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /**
     * Section title followed by an info button for key.
     */
    private View titleRow(String text, final String key) {
        LinearLayout r = Ui.row(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(Ui.text(this, text, 15, Ui.INK, true));
        r.addView(infoBtn(key));
        return r;
    }

    /**
     * Round "!" button that opens TipSheet with key.
     */
    private TextView infoBtn(final String key) {
        TextView b = Ui.text(this, "!", 11, Ui.FAINT, true);
        b.setGravity(Gravity.CENTER);
        b.setBackground(Ui.circle(this, Ui.dark ? 0xFF2B2E34 : 0xFFF1F2F4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 18), Ui.dp(this, 18));
        lp.leftMargin = Ui.dp(this, 6);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> showTip(key));
        return b;
    }

    private void showTip(String key) { TipSheet.open(this, key); }

    /**
     * Formats yyyy-MM-dd as month/day without leading zeros, so month 03 and day 07 give 3/7. Null
     * or a string under 10 characters gives a dash.
     */
    private static String fmtDate(String iso) {
        if (iso == null || iso.length() < 10) return "—";
        return Integer.parseInt(iso.substring(5, 7)) + "/" + Integer.parseInt(iso.substring(8, 10));
    }

    /**
     * Same rule as yuan: 7.0 gives 7, 3.996 gives 4 since the difference is 0.004, and 6.5 gives
     * 6.50.
     */
    private static String trim(double v) {
        long r = Math.round(v);
        if (Math.abs(v - r) < 0.005) return String.valueOf(r);
        return String.format("%.2f", v);
    }

    /**
     * Launcher for other screens. It passes the endpoints, the fare as a string for onCreate to
     * parse, and the workday rides, and sets fromMain so closing this screen uses the slide
     * transition.
     */
    public static void open(android.app.Activity a, String from, String to, double fare, int workday) {
        Intent i = new Intent(a, PlanActivity.class);
        i.putExtra("from", from); i.putExtra("to", to);
        i.putExtra("fare", String.valueOf(fare)); i.putExtra("workday", workday);
        i.putExtra("fromMain", true);
        if (a instanceof BaseActivity) {
            ((BaseActivity) a).startActivityWithAnim(i, R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            a.startActivity(i);
            a.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /** Station names from /api/stations, kept by PlanActivity$14$1. */
    private static java.util.List<String> stationNames = new java.util.ArrayList<>();

    // Accessors for the PlanActivity$N$1 reply handlers.
    static LinearLayout access$200(PlanActivity a) { return a.page; }
    static View access$300(PlanActivity a, String s) { return a.tip(s); }
    static org.json.JSONObject access$400(PlanActivity a) { return a.last; }
    static org.json.JSONObject access$402(PlanActivity a, org.json.JSONObject d) { return a.last = d; }
    static void access$500(PlanActivity a, org.json.JSONObject d) { a.render(d); }
    static void access$1300(PlanActivity a) { a.saveRoute(); }
    static void access$1700(PlanActivity a) { a.saveRoute(); }
    static double access$1800(PlanActivity a) { return a.fare; }
    static double access$1802(PlanActivity a, double f) { return a.fare = f; }
    static double access$2200(PlanActivity a) { return a.fare; }
    static double access$2202(PlanActivity a, double f) { return a.fare = f; }
    static String access$1902(PlanActivity a, String s) { return a.fareSource = s; }
    static String access$2302(PlanActivity a, String s) { return a.fareSource = s; }
    static void access$1900(PlanActivity a, String s) { a.toast(s); }
    static void access$2100(PlanActivity a, String s) { a.toast(s); }
    static void access$2500(PlanActivity a, String s) { a.toast(s); }
    static String access$2000(double v) { return trim(v); }
    static String access$2400(double v) { return trim(v); }
    static java.util.List<String> access$2000() { return stationNames; }
    static java.util.List<String> access$2002(java.util.List<String> l) { return stationNames = l; }
}
