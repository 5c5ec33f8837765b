/*
 * Robolectric smoke checks for a TestBackend started before each test. They cover the launch
 * state, the sign-in sheet closing on an outside tap, tab changes through switchTab and
 * onNewIntent, FareEngine over the bundled MetroData, and the date helpers.
 */
package com.jalrizo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @org.junit.Before public void backend() throws Exception { TestBackend.start(); }

    @Test public void launcherStartsOnSignInStateOfSubscriptionTab() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestViews.hasText(a.getWindow().getDecorView(), "登录后查看你的订阅"));
    }

    @Test public void signInOpensSheetThatClosesOnOutsideTap() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.find(a.getWindow().getDecorView(), "登录 / 注册").performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof AuthDialog && d.isShowing());
        // shell is the sheet's outermost view inside the content frame, and its first child holds
        // the sheet itself.
        View shell = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) shell).getChildAt(0).performClick();
        // A click on the sheet body leaves it open, while a click on shell, the area around it,
        // closes it.
        assertTrue(d.isShowing());
        shell.performClick();
        assertFalse(d.isShowing());
    }

    @Test public void planTabStartsPlanScreenWithSlide() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.switchTab(TabBar.TAB_PLAN);
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(PlanActivity.class.getName(), i.getComponent().getClassName());
        // The plan screen is started with an empty from extra and the slide-in-left enter
        // animation.
        assertEquals("", i.getStringExtra("from"));
        assertEquals(R.anim.slide_in_left, Shadows.shadowOf(a).getPendingTransitionEnterAnimationResourceId());
    }

    @Test public void tabExtraThroughNewIntentOpensCalculator() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = new Intent(a, MainActivity.class).putExtra("tab", 9);
        // Tab 9 arrives through onNewIntent rather than the launch intent and still switches to
        // the calculator.
        a.onNewIntent(i);
        assertTrue(TestViews.hasText(a.getWindow().getDecorView(), "按月测算"));
    }

    @Test public void fareBetweenRealStationsUsesBranchJoins() {
        MetroData net = MetroData.load(RuntimeEnvironment.getApplication());
        FareEngine f = new FareEngine(net);
        assertTrue(f.query("龙柏新村", "龙溪路").ok);
        assertTrue(f.query("江川路", "莘庄").ok);
        assertTrue(f.query("嘉定新城", "上海赛车场").ok);
        assertTrue(f.query("虹桥火车站", "徐家汇").fare > 0);
    }

    @Test public void dateHelpersRoundTripAndRejectBadInput() {
        Calendar c = MainActivity.parseStatic("2026-02-28");
        assertEquals("2026-02-28", MainActivity.fmtStatic(c));
        // The date parsing is strict: 30 February and non-dates both give null instead of
        // throwing.
        assertNull(MainActivity.parseStatic("2026-02-30"));
        assertNull(MainActivity.parseStatic("abc"));
    }
}
