/*
 * Robolectric tests that drive MainActivity only through its visible widgets, found by their text,
 * while the local stub server answers the app's requests. Each test seeds state first, through
 * Store keys such as token and the calc* fields or by registering a user with TestBackend. It then
 * builds the activity, acts, and waits with TestBackend.await for the asynchronous replies before
 * asserting on screen text, Store values or Api.loggedIn.
 */
package com.jalrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /**
     * Only the first call in the JVM launches the server; later calls reuse it and set the
     * metro.api property again.
     */
    @Before public void backend() throws Exception { TestBackend.start(); }

    /**
     * The decor view is the window's root, so text searches cover everything in the activity's
     * window; DashboardTest and NotifyTest import this too.
     */
    static View screen(Activity a) { return a.getWindow().getDecorView(); }

    /**
     * Opens the station sheet from the button with that label, types into the field whose text or
     * hint contains the search label, and clicks row 0. The typed name must therefore filter the
     * wanted station to the top. Throws NullPointerException if no StationPicker is showing.
     */
    static void pick(Activity a, String button, String station) {
        TestViews.find(screen(a), button).performClick();
        View sheet = TestViews.dialog(StationPicker.class).getWindow().getDecorView();
        TestViews.find(sheet, "搜索站名").setText(station);
        ListView list = TestViews.first(sheet, ListView.class);
        list.performItemClick(null, 0, 0);
    }

    @Test public void calculatorShowsOfficialFareAndRoute() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.switchTab(TabBar.TAB_QUERY);
        pick(a, "选择起点", "虹桥火车站");
        pick(a, "选择终点", "莘庄");
        // The fare arrives on a worker thread, so the looper runs until the official marker
        // appears; await never fails by itself, which is why assertions follow it.
        TestBackend.await(() -> TestViews.hasText(screen(a), "官方"));
        assertTrue(TestViews.hasText(screen(a), "单程 5 元（官方）"));
        assertTrue(TestViews.hasText(screen(a), "10号线"));
    }

    @Test public void signInWithPasswordOpensEmptySubscriptionTab() throws Exception {
        TestBackend.register("ride@example.cn", "secret1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.find(screen(a), "登录 / 注册").performClick();
        View sheet = TestViews.dialog(AuthDialog.class).getWindow().getDecorView();
        TestViews.find(sheet, "邮箱地址").setText("ride@example.cn");
        // Matched by the start of its hint, since find falls back to a contains match on text or
        // hint.
        TestViews.find(sheet, "密码（至少").setText("wrong12");
        TestViews.find(sheet, "登录").performClick();
        TestBackend.await(() -> TestViews.hasText(sheet, "邮箱或密码不正确"));
        assertFalse(Api.loggedIn());
        TestViews.find(sheet, "密码（至少").setText("secret1");
        TestViews.find(sheet, "登录").performClick();
        // Success shows on the main screen as the empty subscription state once login has
        // finished.
        TestBackend.await(() -> TestViews.hasText(screen(a), "还没有订阅"));
        assertEquals("ride@example.cn", Store.get(a, "email", ""));
        a.switchTab(TabBar.TAB_ME);
        assertTrue(TestViews.hasText(screen(a), "ride@example.cn"));
    }

    @Test public void rejectedTokenSignsOut() throws Exception {
        // A token the stub server never issued, so the app's first authenticated request is
        // refused and it should sign out.
        Store.set(RuntimeEnvironment.getApplication(), "token", "expired");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> !Api.loggedIn());
        assertFalse(Api.loggedIn());
    }

    static MainActivity signedIn(String email) throws Exception {
        // Stored before the activity is built, so it starts already signed in as the new user.
        Store.set(RuntimeEnvironment.getApplication(), "token", TestBackend.register(email, "secret1"));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test public void restartedCalculatorShowsSavedCalendarPlansAndOfficialFare() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Store.set(app, "calcFrom", "虹桥火车站");
        Store.set(app, "calcTo", "莘庄");
        Store.set(app, "calcStart", "2026-03-02");
        // Two planned days with 2 rides each, so the restored calendar should total 2 + 2 = 4.
        Store.set(app, "calcRides", "{\"2026-03-02\":2,\"2026-03-03\":2}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class, new android.content.Intent().putExtra("tab", 9)).setup().get();
        assertTrue(TestViews.hasText(screen(a), "开始日期 2026-03-02"));
        // A day cell shows its two-digit day and its count on two lines, so the key 2026-03-03
        // with 2 rides renders as 03, newline, 2次.
        assertTrue(TestViews.hasText(screen(a), "03\n2次"));
        assertTrue(TestViews.hasText(screen(a), "共 4 次"));
        TestBackend.await(() -> TestViews.hasText(screen(a), "单程 5 元（官方）"));
        assertTrue(TestViews.hasText(screen(a), "10号线"));
    }

    @Test public void calculatorSubscribesAndSubscriptionTabShowsIt() throws Exception {
        MainActivity a = signedIn("calc@example.cn");
        a.switchTab(TabBar.TAB_QUERY);
        pick(a, "选择起点", "莘庄");
        pick(a, "选择终点", "徐家汇");
        TestBackend.await(() -> TestViews.hasText(screen(a), "官方"));
        // substring(8) keeps the two-digit day of a yyyy-MM-dd date, e.g. 02 from 2026-03-02,
        // which is how today's cell is labelled.
        String day = MainActivity.fmtStatic(java.util.Calendar.getInstance()).substring(8);
        // The first tap finds today's cell by its day and newline, and the second finds it once it
        // reads 1 ride. Two taps leave 2 rides, which the next line checks on the single rides
        // entry.
        TestViews.find(screen(a), day + "\n").performClick();
        TestViews.find(screen(a), day + "\n1次").performClick();
        assertEquals(Integer.valueOf(2), a.rides.values().iterator().next());
        TestViews.find(screen(a), "订阅该方案").performClick();
        TestBackend.await(() -> Store.get(a, "subId", "").length() > 0);
        a.switchTab(TabBar.TAB_SUBS);
        TestBackend.await(() -> TestViews.hasText(screen(a), "我的订阅"));
        assertTrue(TestViews.hasText(screen(a), "莘庄 ↔ 徐家汇"));
        assertTrue(TestViews.hasText(screen(a), "计划 2 次"));
    }

    @Test public void confirmedNewSubscriptionReplacesCurrentOne() throws Exception {
        String token = TestBackend.register("again@example.cn", "secret1");
        // Creates a subscription straight through the API, so the calculator's subscribe has one
        // to replace.
        TestBackend.call("/api/subscribe", new org.json.JSONObject().put("from", "莘庄").put("to", "徐家汇").put("fare", 4)
                .put("rides", new org.json.JSONObject().put(MainActivity.fmtStatic(java.util.Calendar.getInstance()), 2)), token);
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.switchTab(TabBar.TAB_QUERY);
        pick(a, "选择起点", "虹桥火车站");
        pick(a, "选择终点", "莘庄");
        TestBackend.await(() -> TestViews.hasText(screen(a), "官方"));
        TestViews.find(screen(a), MainActivity.fmtStatic(java.util.Calendar.getInstance()).substring(8) + "\n").performClick();
        TestViews.find(screen(a), "订阅该方案").performClick();
        // Subscribing while one exists must raise a confirmation alert naming the current route.
        TestBackend.await(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(TestViews.hasText(DashboardTest.latestAlert(), "莘庄 ↔ 徐家汇"));
        DashboardTest.confirm();
        TestBackend.await(() -> "订阅成功".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        a.switchTab(TabBar.TAB_SUBS);
        TestBackend.await(() -> TestViews.hasText(screen(a), "虹桥火车站 ↔ 莘庄"));
        assertTrue(TestViews.hasText(screen(a), "虹桥火车站 ↔ 莘庄"));
    }

    @Test public void newerReleaseOffersUpdateAndLaterIsRemembered() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The release check runs at startup, so the test waits until an UpdateDialog is among the
        // shown dialogs.
        TestBackend.await(() -> TestViews.dialog(UpdateDialog.class) != null);
        View sheet = TestViews.dialog(UpdateDialog.class).getWindow().getDecorView();
        assertTrue(TestViews.hasText(sheet, "发现新版本 2.15.0"));
        TestViews.find(sheet, "稍后再说").performClick();
        assertEquals("54", Store.get(a, "skipUpdate", ""));
    }
}
