/*
 * The launcher screen. A TabBar switches between: tab 0, which opens PlanActivity; tab 1, the
 * subscription dashboard (SubHomeView once signed in and subscribed, else an empty or sign-in
 * state); tab 2, ProfileView; and tab 9, the monthly calculator (stations, fare, start date, a
 * calendar of ride counts, plan comparison from PlanEngine and subscribe). The int extra "tab"
 * picks the tab, also when a second start arrives through onNewIntent. Requests run on worker
 * threads in the MainActivity$N classes, whose $N$1 handlers reach this class through the
 * access$NNN methods below.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** 主页：底栏 + 订阅看板 + 我的 + 按月测算。 */
public class MainActivity extends BaseActivity {

    // 测算页状态：MainActivity$28…$36 直接读写
    String from = "", to = "";
    /**
     * The fare is the single-trip price in yuan, and 0 means no price is known yet. maybeEnterHome
     * treats any value ≤ 0 as missing.
     */
    int fare = 0;
    /** yyyy-MM-dd → 当天乘车次数。 */
    final Map<String, Integer> rides = new TreeMap<>();
    /**
     * selectedPlan returns the plan with this id and otherwise falls back to result.best. That
     * makes the default "best" show the best plan.
     */
    String selectedPlanId = "best";
    /**
     * fareSource is compared against "official" when the fare line is built. pick clears routeDesc
     * and fareError whenever a station changes.
     */
    private String fareSource = "", routeDesc = "", fareError = "";
    /**
     * The date is held as "yyyy-MM-dd" and stored as "calcStart", with today as the default.
     */
    private String startDate;
    /**
     * The result stays null until recompute runs; renderResult shows a prompt while it is null.
     */
    private PlanEngine.Result result;
    /** true：还没有票价，测算页只显示选站。 */
    private boolean home = true;

    private String subId;
    /**
     * The tab is −1 until the first switchTab that is not a plan tab. onResume re-renders using
     * this value.
     */
    private int tab = -1;
    /** 订阅 tab 正显示看板。 */
    private boolean dashboardShown = false;
    /** 上次切换 tab 时的登录状态；onResume 发现变化（如在设置里退出登录）就重画当前 tab。 */
    private boolean authAtRender = false;
    private FrameLayout content;
    /**
     * These boxes are created only in the non-home branch of renderAll. renderCalendar and
     * renderResult return early while they are null.
     */
    private LinearLayout bar, calBox, resultBox;
    private TextView subscribeBtn;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Api.init must run before restore, because restore already calls fetchFare.
        Api.init(this);
        Ui.applyTheme(this);
        // Calculator state is restored before any tab renders, so switchTab below sees the saved
        // stations, fare and rides.
        restore();
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // The tab bar reports taps straight to switchTab.
        bar = TabBar.build(this, Ui.dp(this, 56), this::switchTab);
        root.addView(bar);
        setContentView(root);
        NotifyScheduler.schedule(this);
        SlotNotify.scheduleFromStore(this);
        switchTab(getIntent().getIntExtra("tab", TabBar.TAB_SUBS));
        // The cached user is refreshed only when signed in; the reply is handled by
        // MainActivity$7$1.
        if (Api.loggedIn()) new Thread(new MainActivity$7(this)).start();
        checkUpdate();
    }

    @Override protected void onResume() {
        super.onResume();
        // The tab is redrawn only when the sign-in state differs from the last render. For
        // example, signing out in another screen makes loggedIn false while authAtRender is still
        // true.
        if (Api.loggedIn() != authAtRender) switchTab(tab);
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent lets later getIntent calls see the new extras. A missing "tab" extra keeps the
        // current tab.
        setIntent(i);
        switchTab(i.getIntExtra("tab", tab));
    }

    final void switchTab(int t) {
        // The plan tab opens another screen and changes neither tab, the bar highlight nor the
        // content.
        if (t == TabBar.TAB_PLAN) {
            PlanActivity.open(this, from, to, fare, 2);
            return;
        }
        tab = t;
        authAtRender = Api.loggedIn();
        // The calculator has no bar button of its own, so the plan button is highlighted while it
        // is shown.
        TabBar.setTab(bar, t == TabBar.TAB_QUERY ? TabBar.TAB_PLAN : t);
        // Any other value, including unknown ones, falls through to the subscription dashboard.
        if (t == TabBar.TAB_ME) rebuildProfile();
        else if (t == TabBar.TAB_QUERY) renderAll();
        else loadSubs();
    }

    private void show(View v) {
        content.removeAllViews();
        content.addView(v, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    // ---------------- tab 1：订阅看板 ----------------

    private void loadSubs() {
        // This flag turns true again only in showSub.
        dashboardShown = false;
        // When signed out, the sign-in prompt appears without any network call.
        if (!Api.loggedIn()) { emptySubs(true); return; }
        show(Ui.text(this, "正在加载订阅…", 13, Ui.FAINT, false));
        new Thread(new MainActivity$8(this)).start();
    }

    /** 没有订阅或未登录时的订阅 tab。 */
    private void emptySubs(boolean needLogin) {
        dashboardShown = false;
        LinearLayout c = Ui.column(this);
        c.setGravity(Gravity.CENTER);
        int p = Ui.dp(this, 24);
        c.setPadding(p, p, p, p);
        c.addView(Ui.text(this, needLogin ? "登录后查看你的订阅" : "还没有订阅", 16, Ui.INK, true));
        TextView go = Forms.primary(this, needLogin ? "登录 / 注册" : "去测算并订阅");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(this, 46));
        lp.topMargin = Ui.dp(this, 20);
        c.addView(go, lp);
        // needLogin is fixed when the view is built. After signing in, the user is refreshed and
        // the dashboard reloads.
        go.setOnClickListener(v -> {
            if (!needLogin) { switchTab(TabBar.TAB_QUERY); return; }
            new AuthDialog(this, Store.get(this, "email", ""), email -> {
                new Thread(new MainActivity$7(this)).start();
                switchTab(TabBar.TAB_SUBS);
            }).show();
        });
        show(c);
    }

    /** 显示一份订阅（GET /api/subscriptions/{id} 或订阅成功的返回）。 */
    private void showSub(JSONObject data) {
        JSONObject sub = data.optJSONObject("sub");
        // Only a sub with a non-empty id updates subId and the stored flags; otherwise the earlier
        // values stay.
        if (sub != null && sub.optString("id").length() > 0) {
            subId = sub.optString("id");
            Store.set(this, "subId", subId);
            Store.set(this, "hasSub", "1");
        }
        // Reminders are scheduled even when the user has left the tab; only the view is skipped
        // then.
        SlotNotify.schedule(this, data);
        // A late reply must not overwrite another tab's content.
        if (tab != TabBar.TAB_SUBS) return;
        // SubHomeView gets loadSubs as its reload callback.
        show(new SubHomeView(this, data, this::loadSubs));
        dashboardShown = true;
    }

    private void loadSub(String id) {
        if (id == null || id.length() == 0) return;
        new Thread(new MainActivity$9(this, id)).start();
    }

    // ---------------- tab 2：我的 ----------------

    final void rebuildProfile() {
        // This guard stops a callback that arrives after leaving the tab from replacing another
        // tab's view.
        if (tab != TabBar.TAB_ME) return;
        // The callback rebuilds the view at once; when signed in, it also refreshes the user in
        // the background.
        show(ProfileView.build(this, () -> {
            if (Api.loggedIn()) new Thread(new MainActivity$7(this)).start();
            rebuildProfile();
        }));
    }

    // ---------------- tab 9：按月测算 ----------------

    private void restore() {
        from = Store.get(this, "calcFrom", "");
        to = Store.get(this, "calcTo", "");
        startDate = Store.get(this, "calcStart", fmtStatic(Calendar.getInstance()));
        try {
            // Rides are stored as a JSON object mapping date to count. On bad JSON or a non-int
            // value, the entries read before the failure are kept.
            JSONObject o = new JSONObject(Store.get(this, "calcRides", "{}"));
            for (Iterator<String> it = o.keys(); it.hasNext(); ) { String k = it.next(); rides.put(k, o.getInt(k)); }
        } catch (Exception ignored) {}
        // The local fare is computed first, so recompute has a price before the official fare
        // request started by fetchFare replies.
        localFare();
        maybeEnterHome();
        recompute();
        fetchFare();
    }

    final void save() {
        Store.set(this, "calcFrom", from);
        Store.set(this, "calcTo", to);
        Store.set(this, "calcStart", startDate);
        Store.set(this, "calcRides", new JSONObject(rides).toString());
    }

    /** 本地线网算出的票价，官方票价回来前先用它。 */
    private void localFare() {
        // A missing station gives fare 0, which keeps the page in home mode.
        if (from.isEmpty() || to.isEmpty()) { fare = 0; return; }
        FareEngine.Fare f = new FareEngine(MetroData.load(this)).query(from, to);
        // A failed query also gives 0, but fareSource is still set to "local".
        fare = f.ok ? f.fare : 0;
        fareSource = "local";
    }

    final void recompute() {
        // The result is replaced on every call from the current fare and rides. The change becomes
        // visible only after a render.
        result = PlanEngine.compute(fare, rides, new TreeMap<String, Double>());
    }

    /** 点日历格子时次数按设置的循环（Store "cycle"，默认 0,1,2）取下一个。 */
    final int nextCount(int current) {
        // The cycle is read on every tap. With "0,1,2", 1 gives 2, 2 wraps to 0, and a value not
        // in the list, such as 5, gives the first entry, 0.
        String[] c = Store.get(this, "cycle", "0,1,2").split(",");
        for (int i = 0; i < c.length; i++) {
            if (c[i].equals(String.valueOf(current))) return Integer.parseInt(c[(i + 1) % c.length]);
        }
        return Integer.parseInt(c[0]);
    }

    private void fetchFare() {
        if (from.isEmpty() || to.isEmpty()) return;
        JSONObject body = new JSONObject();
        // The catch only satisfies JSONException, which is checked.
        try { body.put("from", from); body.put("to", to); body.put("refresh", false); } catch (Exception ignored) {}
        // from and to are passed as a snapshot, so a reply that arrives late for an older route
        // can be told apart from the current one.
        new Thread(new MainActivity$30(this, from, to, body)).start();
    }

    private void pick(boolean isFrom) {
        new StationPicker(this, MetroData.load(this), isFrom ? "选择起点" : "选择终点", isFrom ? from : to, name -> {
            // After a pick, the steps run in order: clear the official fare info, set the local
            // fare, update home mode, recompute, save, redraw, then request the official fare.
            if (isFrom) from = name; else to = name;
            fareError = "";
            routeDesc = "";
            localFare();
            maybeEnterHome();
            recompute();
            save();
            renderAll();
            fetchFare();
        }).show();
    }

    /** 站点或票价不全时回到只选站的首屏。 */
    final void maybeEnterHome() {
        // Home is true when either station is missing or the fare is not positive.
        home = from.isEmpty() || to.isEmpty() || fare <= 0;
    }

    /**
     * This sets home to false without checking stations or fare; the next renderAll shows the
     * calendar.
     */
    final void exitHome() { home = false; }

    final void renderAll() {
        // Outside the calculator tab this does nothing, so async replies may call it at any time.
        if (tab != TabBar.TAB_QUERY) return;
        ScrollView sv = new ScrollView(this);
        LinearLayout page = Ui.column(this);
        int p = Ui.dp(this, 16);
        page.setPadding(p, p, p, p);
        sv.addView(page);
        page.addView(Ui.text(this, "按月测算", 22, Ui.INK, true));

        LinearLayout route = Forms.card(this);
        TextView f = Forms.ghost(this, from.isEmpty() ? "选择起点" : from);
        f.setOnClickListener(v -> pick(true));
        TextView t = Forms.ghost(this, to.isEmpty() ? "选择终点" : to);
        t.setOnClickListener(v -> pick(false));
        route.addView(f);
        route.addView(t);
        // For example, fare 4 from "official" reads 单程 4 元（官方）. Any other source is labelled 本地估算.
        String fareLine = fare > 0 ? "单程 " + fare + " 元（" + ("official".equals(fareSource) ? "官方" : "本地估算") + "）" : "选好起终点后计算票价";
        route.addView(Ui.text(this, fareLine, 13, Ui.SUB, false));
        if (routeDesc.length() > 0) route.addView(Ui.text(this, routeDesc, 11.5f, Ui.FAINT, false));
        if (fareError.length() > 0) route.addView(Ui.text(this, "官方票价暂不可用：" + fareError, 11.5f, Ui.RED, false));
        page.addView(route);
        // The date, clear button, calendar and result appear only outside home mode.
        if (!home) {
            TextView start = Forms.ghost(this, "开始日期 " + startDate);
            start.setOnClickListener(v -> new StartDateDialog(this, startDate, d -> {
                // Rides are keyed by date, so moving the start date changes which saved counts are
                // visible; it does not change the counts themselves.
                startDate = d; save(); renderAll();
            }).show());
            page.addView(start);
            TextView clear = Forms.ghost(this, "清空乘车次数");
            // MainActivity$32 runs synchronously on the UI thread.
            clear.setOnClickListener(v -> new MainActivity$32(this).run());
            page.addView(clear);
            calBox = Ui.column(this);
            resultBox = Ui.column(this);
            page.addView(calBox);
            page.addView(resultBox);
            renderCalendar();
            renderResult();
        }
        TextView subs = Forms.ghost(this, "我的订阅");
        subs.setOnClickListener(v -> new SubsDialog(this, () -> {}).show());
        page.addView(subs);
        show(sv);
    }

    /** 从开始日期起 5 周的乘车次数日历，点格子按循环改次数（MainActivity$34）。 */
    final void renderCalendar() {
        if (calBox == null) return;
        calBox.removeAllViews();
        // A malformed startDate falls back to today.
        Calendar c = parseStatic(startDate);
        if (c == null) c = Calendar.getInstance();
        // The covered days are computed once per render, not once per cell.
        java.util.Set<String> best = selectedDays();
        // The grid is 5 × 7 = 35 consecutive days starting at startDate, not aligned to weekdays.
        // substring(8) is the two-digit day of the key.
        for (int w = 0; w < 5; w++) {
            LinearLayout row = Ui.row(this);
            for (int d = 0; d < 7; d++) {
                String key = fmtStatic(c);
                Integer n = rides.get(key);
                TextView cell = Ui.text(this, key.substring(8) + "\n" + (n == null ? "" : n + "次"), 11, Ui.INK, best.contains(key));
                cell.setGravity(Gravity.CENTER);
                // A cell with no entry gets the chip colour. A day with a count, even 0, turns
                // blue if the selected plan covers it and red otherwise.
                cell.setBackground(Ui.round(this, n == null ? Ui.CHIP : (best.contains(key) ? Ui.BLUE_SOFT : Ui.RED_SOFT), 8));
                // Each cell's listener carries its own date key.
                cell.setOnClickListener(new MainActivity$34(this, key));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1);
                lp.setMargins(2, 2, 2, 2);
                row.addView(cell, lp);
                // parseStatic returns a new Calendar, so advancing c leaves startDate untouched.
                c.add(Calendar.DAY_OF_MONTH, 1);
            }
            calBox.addView(row);
        }
    }

    /** 选中方案用套票覆盖的日期（按 PlanEngine.schedule）。 */
    private java.util.Set<String> selectedDays() {
        java.util.Set<String> s = new java.util.HashSet<>();
        PlanEngine.Plan pl = selectedPlan();
        if (pl == null) return s;
        for (Map.Entry<String, int[]> e : PlanEngine.schedule(pl, rides).entrySet()) {
            // A day counts only if its array is non-empty and the first value is positive.
            if (e.getValue().length > 0 && e.getValue()[0] > 0) s.add(e.getKey());
        }
        return s;
    }

    private PlanEngine.Plan selectedPlan() {
        if (result == null) return null;
        // When no plan matches selectedPlanId, the best plan is used.
        for (PlanEngine.Plan p : result.plans) if (p.id.equals(selectedPlanId)) return p;
        return result.best;
    }

    final void renderResult() {
        if (resultBox == null) return;
        resultBox.removeAllViews();
        // The button is reset to null, so access$3900 returns null whenever no button is shown.
        subscribeBtn = null;
        if (result == null || result.best == null) {
            resultBox.addView(Ui.text(this, result == null || result.message == null ? "点日历填乘车次数" : result.message, 13, Ui.SUB, false));
            return;
        }
        resultBox.addView(Ui.text(this, "共 " + result.totalRides + " 次 · 最省 " + result.best.comboLabel()
                + " ¥" + result.best.total + "，省 ¥" + result.saving, 14, Ui.INK, true));
        TextView bestBtn = Forms.ghost(this, "看最省方案");
        bestBtn.setOnClickListener(new MainActivity$35(this));
        resultBox.addView(bestBtn);
        PlanEngine.Plan sel = selectedPlan();
        for (PlanEngine.Plan p : result.plans) {
            LinearLayout row = Ui.item(this, p.comboLabel(), p.subLabel(), "¥" + p.total, false);
            // This is a reference comparison. It holds because selectedPlan returns an element of
            // result.plans or result.best.
            if (p == sel) row.setBackground(Ui.roundStroke(this, Ui.RED_SOFT, 12, Ui.RED, 1));
            row.setOnClickListener(new MainActivity$36(this, p));
            resultBox.addView(row);
        }
        subscribeBtn = Forms.primary(this, "订阅该方案");
        // sel is the plan captured at this render.
        subscribeBtn.setOnClickListener(v -> subscribe(sel));
        resultBox.addView(subscribeBtn);
    }

    /** 先查已有订阅（MainActivity$36$1 确认覆盖），再 POST /api/subscribe。 */
    private void subscribe(PlanEngine.Plan plan) {
        if (!Api.loggedIn()) {
            // After sign-in, subscribe retries with the same plan.
            new AuthDialog(this, Store.get(this, "email", ""), email -> subscribe(plan)).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("mode", "month"); body.put("from", from); body.put("to", to); body.put("fare", fare);
            body.put("startDate", startDate); body.put("planId", plan.id);
            body.put("planLabel", plan.comboLabel()); body.put("rides", new JSONObject(rides));
            body.put("notifyEnabled", true);
        } catch (Exception ignored) {}
        // MainActivity$36 carries the body. val$body is set after construction so that
        // MainActivity$36$1 can pass it on to postSubscribe through access$3600 or access$3800.
        MainActivity$36 task = new MainActivity$36(this, plan);
        task.val$body = body;
        new Thread(() -> {
            // Existing subscriptions are fetched first, and MainActivity$36$1 decides whether to
            // post.
            Api.Res r = Api.get(this, "/api/subscriptions");
            runOnUiThread(new MainActivity$36$1(task, r));
        }).start();
    }

    private void postSubscribe(JSONObject body) {
        // The button is disabled and relabelled while the request runs, which blocks a second tap.
        if (subscribeBtn != null) { subscribeBtn.setEnabled(false); subscribeBtn.setText("订阅中…"); }
        new Thread(new MainActivity$37(this, body)).start();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    // ---------------- 更新检查 ----------------

    private void checkUpdate() {
        Thread t = new Thread(() -> {
            Update.Info info = Update.fetch(this);
            // Nothing happens on a fetch error or when the fetched version is not newer.
            if (info.error.length() > 0 || !info.isNewer(Update.currentCode(this))) return;
            // A version the user chose to skip stays hidden unless it is forced. Its code is
            // compared as a string with "skipUpdate".
            if (!info.force && String.valueOf(info.code).equals(Store.get(this, "skipUpdate", ""))) return;
            runOnUiThread(new MainActivity$35$1(new MainActivity$35(this), info));
        });
        // As a daemon, the check does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    // ---------------- 日期工具 ----------------

    public static String fmtStatic(Calendar c) {
        // A new SimpleDateFormat is created per call, because instances are not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    }

    /** "yyyy-MM-dd" → Calendar（中午 12 点）；格式不对时返回 null。 */
    public static Calendar parseStatic(String s) {
        // The regex requires two-digit month and day, and non-lenient parsing then rejects values
        // like month 13 or day 32.
        if (s == null || !s.matches("\\d{4}-\\d{2}-\\d{2}")) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(s));
            // The parsed time is midnight; the hour is then set to 12, leaving 12:00.
            c.set(Calendar.HOUR_OF_DAY, 12);
            return c;
        } catch (Exception e) { return null; }
    }

    // ---------------- MainActivity$N 用的访问器 ----------------

    static void access$200(MainActivity a, String id) { a.loadSub(id); }
    static boolean access$300(MainActivity a) { return a.tab == TabBar.TAB_SUBS; }
    static void access$400(MainActivity a) { a.emptySubs(!Api.loggedIn()); }
    static String access$500(MainActivity a) { return a.from; }
    static void access$500(MainActivity a, JSONObject data) { a.showSub(data); }
    static String access$600(MainActivity a) { return a.to; }
    /**
     * Unlike access$702, this does not write to Store.
     */
    static String access$602(MainActivity a, String id) { return a.subId = id; }
    static String access$700(MainActivity a) { return a.subId; }
    static String access$702(MainActivity a, String id) {
        a.subId = id;
        if (id != null) Store.set(a, "subId", id);
        return id;
    }
    static boolean access$800(MainActivity a) { return a.dashboardShown; }
    static int access$900(MainActivity a) { return a.tab; }
    static int access$1000(MainActivity a) { return a.tab; }
    static void access$1100(MainActivity a) { a.rebuildProfile(); }
    static void access$1100(MainActivity a, String id) { a.loadSub(id); }
    static void access$1200(MainActivity a, String id) { a.loadSub(id); }
    static void access$1300(MainActivity a) { a.emptySubs(false); }
    static void access$1400(MainActivity a, boolean needLogin) { a.emptySubs(needLogin); }
    static void access$1500(MainActivity a, JSONObject data) { a.showSub(data); }
    static void access$1600(MainActivity a, String s) { a.toast(s); }
    /**
     * The order is recompute, then persist, then redraw.
     */
    static void access$1800(MainActivity a) { a.recompute(); a.save(); a.renderAll(); }
    static void access$1900(MainActivity a) { a.exitHome(); }
    static void access$2000(MainActivity a) { access$1800(a); }
    /**
     * This does not recompute or render; access$1800 does that.
     */
    static int access$2402(MainActivity a, int f) { return a.fare = f; }
    static String access$2502(MainActivity a, String s) { return a.fareSource = s; }
    static String access$2602(MainActivity a, String s) { return a.routeDesc = s; }
    static String access$2702(MainActivity a, String s) { return a.fareError = s; }
    static String access$3202(MainActivity a, String s) { return a.fareSource = s; }
    static String access$3302(MainActivity a, String s) { return a.routeDesc = s; }
    static String access$3402(MainActivity a, String s) { return a.fareError = s; }
    static String access$3502(MainActivity a, String s) { return a.routeDesc = s; }
    static String access$3602(MainActivity a, String s) { return a.fareError = s; }
    static void access$3500(MainActivity a) { a.renderAll(); }
    static void access$3700(MainActivity a) { a.renderAll(); }
    static void access$3600(MainActivity a, JSONObject body) { a.postSubscribe(body); }
    static void access$3800(MainActivity a, JSONObject body) { a.postSubscribe(body); }
    static TextView access$3900(MainActivity a) { return a.subscribeBtn; }
}
