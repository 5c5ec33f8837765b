/*
 * Tests the subscription dashboard and the calculator's subscription list for a signed-in user.
 * dashboard seeds everything through the stub server before the activity exists: a new user, two
 * ride times, and a month subscription whose plan label and per-day rides each test picks. It then
 * stores the token and waits for the dashboard heading. Tests act through dialogs found by text
 * and wait on toasts or on-screen counts after each backend round trip.
 */
package com.jalrizo.app;

import static com.jalrizo.app.BackendTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tab 1's subscription dashboard against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before public void backend() throws Exception { TestBackend.start(); }

    /**
     * Root view of Robolectric's most recent alert; throws NullPointerException when no alert has
     * been shown yet.
     */
    static View latestAlert() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /**
     * Clicks the positive button of that same latest alert; BackendTest uses this as well.
     */
    static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }

    static MainActivity dashboard(String email, String planLabel, JSONObject rides) throws Exception {
        String token = TestBackend.register(email, "secret1");
        // Both ride times are saved before subscribing; with today planned at 2, the first test
        // expects the day to show 2 already ridden.
        TestBackend.call("/api/me/ride-times", new JSONObject().put("times", new org.json.JSONArray().put("00:00").put("00:01")), token);
        TestBackend.call("/api/subscribe", new JSONObject().put("mode", "month").put("from", "莘庄").put("to", "徐家汇")
                .put("fare", 4).put("planLabel", planLabel).put("rides", rides), token);
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> TestViews.hasText(screen(a), "我的订阅"));
        return a;
    }

    @Test public void dashboardShowsDayAndEachActionReachesBackend() throws Exception {
        String today = MainActivity.fmtStatic(Calendar.getInstance());
        MainActivity a = dashboard("dash@example.cn", "按次付费", new JSONObject().put(today, 2));

        TestViews.find(screen(a), today.substring(8) + "\n2次").performClick();
        assertTrue(TestViews.hasText(screen(a), today + "：计划 2 次 · 已乘 2 次 · 按次"));

        // First ToggleSwitch on screen; switching it off is reported by a toast once the backend
        // answers.
        TestViews.first(screen(a), ToggleSwitch.class).performClick();
        TestBackend.await(() -> "已关闭".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关闭", ShadowToast.getTextOfLatestToast());

        TestViews.find(screen(a), "报备 / 激活套票").performClick();
        // Picks the report-no-ride option inside the alert; the confirm below accepts it.
        TestViews.find(latestAlert(), "报备今天不坐车").performClick();
        confirm();
        // Reporting drops today's ridden count from 2 to 1 of the 2 planned and leaves the switch
        // off.
        TestBackend.await(() -> TestViews.hasText(screen(a), "已乘 1 / 计划 2 次"));
        assertEquals("已报备，计划已重排", ShadowToast.getTextOfLatestToast());
        assertFalse(TestViews.first(screen(a), ToggleSwitch.class).isOn());
        TestViews.find(screen(a), today.substring(8) + "\n2次").performClick();
        // Deleting the missed-ride record from today's detail restores 2 ridden of 2.
        TestViews.find(screen(a), "漏乘 1 次 · 删除").performClick();
        TestBackend.await(() -> TestViews.hasText(screen(a), "已乘 2 / 计划 2 次"));
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());

        TestViews.find(screen(a), "取消订阅").performClick();
        confirm();
        TestBackend.await(() -> TestViews.hasText(screen(a), "还没有订阅"));
        assertEquals("已取消订阅", ShadowToast.getTextOfLatestToast());
    }

    @Test public void ticketActivatedLaterIsNotInUseToday() throws Exception {
        Calendar day = Calendar.getInstance();
        String today = MainActivity.fmtStatic(day);
        day.add(Calendar.DAY_OF_MONTH, 1);
        // Ticket plan with 2 rides today and 2 tomorrow; day now holds tomorrow and is reused for
        // the date picker.
        MainActivity a = dashboard("ticket@example.cn", "35次票", new JSONObject().put(today, 2).put(MainActivity.fmtStatic(day), 2));
        assertTrue(TestViews.hasText(screen(a), "在用：35次票 · 已用 2/35"));

        TestViews.find(screen(a), "报备 / 激活套票").performClick();
        TestViews.find(latestAlert(), "已激活 35次票（计划 " + today + "）").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the date text inside the activation alert opens a DatePickerDialog, which
        // becomes the latest alert.
        TestViews.find(ask.getWindow().getDecorView(), today).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Calendar and DatePicker months are both zero-based, so the fields pass straight through.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the picker's callback has written tomorrow's date into
        // the activation alert before it is read.
        ShadowLooper.idleMainLooper();
        assertTrue(TestViews.hasText(ask.getWindow().getDecorView(), MainActivity.fmtStatic(day)));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.await(() -> TestViews.hasText(screen(a), "当前按次乘车"));
        assertTrue(TestViews.hasText(screen(a), "当前按次乘车"));
    }

    @Test public void calculatorListsSubscriptionsAndOpensDetail() throws Exception {
        MainActivity a = dashboard("list@example.cn", "35次票", new JSONObject().put(MainActivity.fmtStatic(Calendar.getInstance()), 2));
        a.switchTab(TabBar.TAB_QUERY);
        TestViews.find(screen(a), "我的订阅").performClick();
        View sheet = TestViews.dialog(SubsDialog.class).getWindow().getDecorView();
        TestBackend.await(() -> TestViews.hasText(sheet, "1 个"));
        // tap climbs from the route text to the clickable row that opens the detail dialog.
        TestViews.tap(sheet, "莘庄 ↔ 徐家汇");
        View detail = TestViews.dialog(SubDetailDialog.class).getWindow().getDecorView();
        TestBackend.await(() -> TestViews.hasText(detail, "35次票 · "));
        assertTrue(TestViews.hasText(detail, "35次票 · "));
        // A width above zero shows the auto-renew note was laid out, not hidden with GONE.
        assertTrue(TestViews.find(detail, "未开自动续订").getWidth() > 0);

        TestViews.find(detail, "＋ 添加记录").performClick();
        TestViews.find(detail, "加乘（多用一次）").performClick();
        // One press of ＋ raises the record's count from 1 to the 2 that the saved extra-ride line
        // shows.
        TestViews.find(detail, "＋").performClick();
        TestViews.find(detail, "保存记录").performClick();
        TestBackend.await(() -> TestViews.hasText(detail, "加乘 · 多用一次计次票 · 2 次"));
        TestViews.find(detail, "＋ 添加记录").performClick();
        // Saving with no changes stores the default kind, which the next wait expects as one
        // missed ride.
        TestViews.find(detail, "保存记录").performClick();
        TestBackend.await(() -> TestViews.hasText(detail, "漏乘 · 少坐一次 · 1 次"));
        assertTrue(TestViews.hasText(detail, "漏乘 · 少坐一次 · 1 次"));

        TestViews.find(detail, "取消这个订阅").performClick();
        confirm();
        TestBackend.await(() -> TestViews.hasText(sheet, "还没有订阅。"));
        assertTrue(TestViews.hasText(sheet, "0 个"));
    }
}
