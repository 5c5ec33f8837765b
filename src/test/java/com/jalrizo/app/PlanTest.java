/*
 * Tests PlanActivity, opened by open with a route, a starting fare of 9.0 and a workday extra. The
 * tests check that the ticket count follows a fare refreshed from the server and a destination
 * picked through the station sheet. They also cover an owned ride card being added and removed,
 * and that a subscription stores the plan's ride total.
 */
package com.jalrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** PlanActivity's rolling plan and official fare against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {

    @Before public void backend() throws Exception { TestBackend.start(); }

    /**
     * Waits for the plan's segment heading, which marks the first plan as built.
     */
    static PlanActivity open() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlanActivity.class)
                .putExtra("from", "莘庄").putExtra("to", "徐家汇").putExtra("fare", "9.0").putExtra("workday", 2);
        PlanActivity a = Robolectric.buildActivity(PlanActivity.class, i).setup().get();
        TestBackend.await(() -> TestViews.hasText(a.getWindow().getDecorView(), "执行分段"));
        return a;
    }

    @Test public void planFollowsOfficialFareAndPickedStation() throws Exception {
        PlanActivity a = open();
        View screen = a.getWindow().getDecorView();
        // With the intent's fare the plan recommends 12 ride tickets.
        assertTrue(TestViews.hasText(screen, "计次票 12 张"));

        TestViews.find(screen, "↻ 刷新票价").performClick();
        // After refreshing, the official fare of 4 yields no tickets, and the new fare is saved to
        // routeFare.
        TestBackend.await(() -> TestViews.hasText(screen, "计次票 0 张"));
        assertEquals("已刷新：单程 4 元", ShadowToast.getTextOfLatestToast());
        assertEquals("4.0", Store.get(a, "routeFare", ""));

        // Tapping the destination's text climbs to its clickable row, which opens the station
        // picker.
        TestViews.tap(screen, "徐家汇");
        View sheet = TestViews.dialog(StationPicker.class).getWindow().getDecorView();
        TestViews.find(sheet, "搜索站名").setText("虹桥火车站");
        TestViews.first(sheet, ListView.class).performItemClick(null, 0, 0);
        // Waits for both the new route's saved fare and the re-rendered plan, so neither is
        // checked half-done.
        TestBackend.await(() -> "5.0".equals(Store.get(a, "routeFare", "")) && TestViews.hasText(screen, "执行分段"));
        assertEquals("虹桥火车站", Store.get(a, "routeTo", ""));
        assertTrue(TestViews.hasText(screen, "¥5"));
    }

    @Test public void ownedCardAddedOrRemovedReplans() throws Exception {
        View screen = open().getWindow().getDecorView();
        TestViews.find(screen, "＋ 录入已购的次卡").performClick();
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        TestViews.find(add.getWindow().getDecorView(), "90 次").performClick();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Requires both the card's remaining count and the old recommendation's removal, so the
        // wait covers the replan, not just the added row.
        TestBackend.await(() -> TestViews.hasText(screen, "剩 90 次") && !TestViews.hasText(screen, "计次票 12 张"));
        assertFalse(TestViews.hasText(screen, "计次票 12 张"));

        TestViews.find(screen, "×").performClick();
        TestBackend.await(() -> TestViews.hasText(screen, "计次票 12 张"));
        assertFalse(TestViews.hasText(screen, "剩 90 次"));
    }

    @Test public void subscriptionCarriesShownWeekendRides() throws Exception {
        String token = TestBackend.register("weekend@example.cn", "secret1");
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        // Set before opening so the plan includes weekend rides.
        Store.set(RuntimeEnvironment.getApplication(), "routeWeekend", "1");
        PlanActivity a = open();
        TestViews.find(a.getWindow().getDecorView(), "订阅这份持续计划").performClick();
        TestBackend.await(() -> TestViews.hasText(a.getWindow().getDecorView(), "已订阅 ✓"));
        JSONObject sub = TestBackend.call("/api/subscriptions", new JSONObject(), token).getJSONArray("subs").getJSONObject(0);
        // The backend's planned total must equal totalRides of the plan the activity last showed.
        assertEquals(a.last.getInt("totalRides"), sub.getJSONObject("stats").getInt("plannedTotal"));
    }
}
