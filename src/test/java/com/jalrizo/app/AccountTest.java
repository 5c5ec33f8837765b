/*
 * Robolectric checks for the profile tab's screens and the sign-in flows, each run against a
 * TestBackend started before every test. Most tests create an account with TestBackend.register
 * and put its token into Store before building MainActivity, so the app starts signed in.
 * openFromProfileTab switches tabs, taps a row and builds whatever activity the resulting intent
 * names. Backend replies arrive asynchronously, so TestBackend.await polls a condition before the
 * assertions, and the backend's own state is cross-checked with TestBackend.call.
 */
package com.jalrizo.app;

import static com.jalrizo.app.BackendTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tab 2's settings, about, changelog, legal, profile and sign-up screens against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Runs before every test, so each one talks to a started backend.
     */
    @Before public void backend() throws Exception { TestBackend.start(); }

    /** Taps a row of tab 2 and starts the activity it asks for. */
    static <T extends Activity> T openFromProfileTab(MainActivity a, String row, Class<T> type) {
        a.switchTab(TabBar.TAB_ME);
        TestViews.tap(screen(a), row);
        Intent i = Shadows.shadowOf(a).getNextStartedActivity();
        // The class check comes first, so a row that opens the wrong screen fails here rather than
        // at setup.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    @Test public void settingsSaveRideTimesToAccountAndRejectBadTime() throws Exception {
        String token = TestBackend.register("times@example.cn", "secret1");
        String today = MainActivity.fmtStatic(java.util.Calendar.getInstance());
        // The subscription is created with rides for today, so the account has one whose rideTimes
        // the settings save can update.
        String id = TestBackend.call("/api/subscribe", new JSONObject().put("from", "莘庄").put("to", "徐家汇").put("fare", 4)
                .put("rides", new JSONObject().put(today, 2)), token).getJSONObject("sub").getString("id");
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        SettingsActivity s = openFromProfileTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "设置", SettingsActivity.class);
        // The input mixes a full-width comma with an unpadded hour. The backend copy ends up as
        // ["07:30","18:00"].
        TestViews.find(screen(s), "如 07:30").setText("18:00，7:30");
        TestViews.find(screen(s), "保存乘坐时间").performClick();
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        // Waits until the backend shows exactly two ride times before comparing the whole array.
        TestBackend.await(() -> { try { return TestBackend.call("/api/subscriptions/" + id, new JSONObject(), token)
                .getJSONObject("sub").getJSONArray("rideTimes").length() == 2; } catch (Exception e) { return false; } });
        assertEquals("[\"07:30\",\"18:00\"]", TestBackend.call("/api/subscriptions/" + id, new JSONObject(), token)
                .getJSONObject("sub").getJSONArray("rideTimes").toString());

        TestViews.find(screen(s), "如 07:30").setText("25:00");
        TestViews.find(screen(s), "保存乘坐时间").performClick();
        assertEquals("时间格式如 07:30", ShadowToast.getTextOfLatestToast());
        // After "25:00" is rejected, the locally stored value still holds the earlier save in the
        // order it was typed, ["18:00","07:30"], while the backend's copy above is ordered by
        // time.
        assertEquals("[\"18:00\",\"07:30\"]", Store.get(s, "rideTimes", ""));
    }

    @Test public void aboutOpensChangelogWithBackendHistoryAndLegalTexts() throws Exception {
        AboutActivity about = openFromProfileTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "关于地铁惠算", AboutActivity.class);
        TestViews.tap(screen(about), "法律条款");
        View legal = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The legal dialog loads its text asynchronously. Switching to 隐私政策 is then checked
        // without waiting.
        TestBackend.await(() -> TestViews.hasText(legal, "本服务按你填写的通勤区间"));
        TestViews.find(legal, "隐私政策").performClick();
        assertTrue(TestViews.hasText(legal, "只保存账号邮箱"));

        TestViews.tap(screen(about), "更新日志");
        Intent i = Shadows.shadowOf(about).getNextStartedActivity();
        ChangelogActivity log = Robolectric.buildActivity(ChangelogActivity.class, i).setup().get();
        assertTrue(TestViews.hasText(screen(log), "v2.14.6"));
        // v2.14.6 is expected as soon as the changelog opens, while v2.15.0 only appears once the
        // backend reply arrives.
        TestBackend.await(() -> TestViews.hasText(screen(log), "v2.15.0"));
        assertTrue(TestViews.hasText(screen(log), "订阅看板的乘车日历可按套票、按次、请假筛选"));
    }

    @Test public void pickedAvatarIsSavedToProfile() throws Exception {
        String token = TestBackend.register("face@example.cn", "secret1");
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        ProfileActivity p = openFromProfileTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "个人资料 ›", ProfileActivity.class);
        TestViews.find(screen(p), "从相册选择").performClick();
        // The gallery request is captured from the started-for-result intent and answered with a
        // 40×30 PNG written to the cache directory.
        Intent pick = Shadows.shadowOf(p).getNextStartedActivityForResult().intent;
        File f = new File(p.getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        TestBackend.await(() -> "头像已选好，记得点保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("头像已选好，记得点保存", ShadowToast.getTextOfLatestToast());

        TestViews.find(screen(p), "怎么称呼你").setText("小莘");
        TestViews.find(screen(p), "保存").performClick();
        TestBackend.await(p::isFinishing);
        String sent = TestBackend.call("/api/auth/me", new JSONObject(), token).getJSONObject("user").getString("avatarImage");
        // Although a PNG was picked, the avatar stored on the account is a JPEG data URL,
        // identical to the copy in AvatarStore.
        assertTrue(sent.startsWith("data:image/jpeg;base64,"));
        assertEquals(sent, AvatarStore.data(p));
        assertEquals("小莘", Store.get(p, "nickname", ""));
    }

    @Test public void aboutDestroyedByRotationShowsNoUpdateDialog() throws Exception {
        org.robolectric.android.controller.ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).create();
        // Polls for up to 500 × 20 ms = 10 s, stopping as soon as the main looper has queued work.
        // Destroying and then draining the looper checks that this queued work does not show an
        // UpdateDialog on the gone activity.
        for (int i = 0; i < 500 && Shadows.shadowOf(android.os.Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        about.destroy();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(TestViews.dialog(UpdateDialog.class));
    }

    /** Drags the slider's knob onto its dashed target box slowly, as a person would. */
    static void dragOntoTarget(SlideVerifyView slider) throws Exception {
        // targetPct is private, so it is read by reflection to find where the knob has to land.
        java.lang.reflect.Field f = SlideVerifyView.class.getDeclaredField("targetPct");
        f.setAccessible(true);
        float pad = Ui.dp(slider.getContext(), 5), track = slider.getWidth() - Ui.dp(slider.getContext(), 46) - 2 * pad;
        // The track is the view width minus 46 dp minus both paddings. With width 400 px at
        // density 1: pad 5, track 344, and targetPct 50 gives end = 5 + 10 + 172 = 187.
        float end = pad + 10 + track * f.getFloat(slider) / 100f;
        slider.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pad + 10, 10, 0));
        // Five evenly spaced moves, 70 ms apart, cover the distance from the start point to end.
        for (int i = 1; i <= 5; i++, Thread.sleep(70)) {
            slider.onTouchEvent(MotionEvent.obtain(0, i, MotionEvent.ACTION_MOVE, pad + 10 + (end - pad - 10) * i / 5, 10, 0));
        }
        slider.onTouchEvent(MotionEvent.obtain(0, 6, MotionEvent.ACTION_UP, end, 10, 0));
    }

    @Test public void signUpPassesCaptchaThenMailedCodeCreatesAccount() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestViews.find(screen(a), "登录 / 注册").performClick();
        View sheet = TestViews.dialog(AuthDialog.class).getWindow().getDecorView();
        TestViews.find(sheet, "注册").performClick();
        TestViews.find(sheet, "邮箱地址").setText("new@example.cn");
        TestViews.find(sheet, "获取验证码").performClick();
        CaptchaDialog captcha = TestViews.dialog(CaptchaDialog.class);
        View box = captcha.getWindow().getDecorView();
        TestBackend.await(() -> TestViews.hasText(box, "对准虚线框"));
        SlideVerifyView slider = TestViews.first(box, SlideVerifyView.class);
        assertTrue(slider.isEnabled() && slider.getWidth() > 0);
        dragOntoTarget(slider);
        TestBackend.await(() -> !captcha.isShowing());
        assertFalse(captcha.isShowing());

        // The code is taken from what the backend recorded as mailed to that address.
        TestViews.find(sheet, "6 位数字").setText(TestBackend.mailedCode("new@example.cn"));
        TestViews.find(sheet, "密码（至少").setText("secret1");
        TestViews.find(sheet, "再输入一次密码").setText("secret1");
        TestViews.find(sheet, "注册并登录").performClick();
        TestBackend.await(Api::loggedIn);
        assertEquals("new@example.cn", Store.get(a, "email", ""));
    }

    @Test public void pendingDeletionRefusesSubscribeUntilNextSignIn() throws Exception {
        String token = TestBackend.register("leaving@example.cn", "secret1");
        // Deletion is requested before the app ever signs in, so the subscribe attempt below meets
        // an account pending deletion.
        TestBackend.call("/api/account/delete", new JSONObject(), token);
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.switchTab(TabBar.TAB_QUERY);
        BackendTest.pick(a, "选择起点", "莘庄");
        BackendTest.pick(a, "选择终点", "徐家汇");
        // A calendar cell is found by its day number followed by a newline, which is how its label
        // begins.
        TestViews.find(screen(a), MainActivity.fmtStatic(java.util.Calendar.getInstance()).substring(8) + "\n").performClick();
        TestViews.find(screen(a), "订阅该方案").performClick();
        TestBackend.await(() -> "注销期间不能新建订阅".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("注销期间不能新建订阅", ShadowToast.getTextOfLatestToast());

        // The token is cleared so the next step is a real sign-in through the sheet.
        Api.setToken(a, "");
        a.switchTab(TabBar.TAB_SUBS);
        TestViews.find(screen(a), "登录 / 注册").performClick();
        View sheet = TestViews.dialog(AuthDialog.class).getWindow().getDecorView();
        TestViews.find(sheet, "邮箱地址").setText("leaving@example.cn");
        TestViews.find(sheet, "密码（至少").setText("secret1");
        TestViews.find(sheet, "登录").performClick();
        TestBackend.await(Api::loggedIn);
        SecurityActivity sec = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        // After signing in again, the revoke button is hidden and delete is offered, so the
        // pending deletion no longer holds.
        TestBackend.await(() -> TestViews.find(screen(sec), "撤销注销").getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, TestViews.find(screen(sec), "注销账号").getVisibility());
    }

    @Test public void logoutInSecurityShowsSignedOutOnReturn() throws Exception {
        String token = TestBackend.register("out@example.cn", "secret1");
        Store.set(RuntimeEnvironment.getApplication(), "token", token);
        Store.set(RuntimeEnvironment.getApplication(), "email", "out@example.cn");
        org.robolectric.android.controller.ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().switchTab(TabBar.TAB_ME);
        TestViews.tap(screen(main.get()), "设置");
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, Shadows.shadowOf(main.get()).getNextStartedActivity()).setup();
        // Main and settings are paused and stopped, as if covered by the screens opened after
        // them, so that restart and resume below bring them back in order.
        main.pause().stop();
        TestViews.tap(screen(settings.get()), "账号安全");
        SecurityActivity sec = Robolectric.buildActivity(SecurityActivity.class, Shadows.shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        settings.pause().stop();
        TestViews.find(screen(sec), "退出登录").performClick();
        // Answers the logout confirmation through DashboardTest.confirm before the looper is
        // drained.
        DashboardTest.confirm();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(sec.isFinishing());
        // ended becomes true once /api/auth/me throws for the old token, meaning the server no
        // longer accepts it.
        java.util.function.BooleanSupplier ended = () -> { try { TestBackend.call("/api/auth/me", new JSONObject(), token); return false; } catch (Exception e) { return true; } };
        TestBackend.await(ended);
        assertTrue(ended.getAsBoolean());

        settings.restart().resume();
        // On return, settings shows the signed-out label and no longer shows the stored email.
        assertTrue(TestViews.hasText(screen(settings.get()), "未登录"));
        assertFalse(TestViews.hasText(screen(settings.get()), "out@example.cn"));
        main.restart().resume();
        assertTrue(TestViews.hasText(screen(main.get()), "点这里登录 / 注册"));
    }

    @Test public void securityChangesPasswordOnlyWithCurrentOne() throws Exception {
        Store.set(RuntimeEnvironment.getApplication(), "token", TestBackend.register("safe@example.cn", "secret1"));
        Store.set(RuntimeEnvironment.getApplication(), "email", "safe@example.cn");
        SettingsActivity s = openFromProfileTab(Robolectric.buildActivity(MainActivity.class).setup().get(), "设置", SettingsActivity.class);
        TestViews.tap(screen(s), "账号安全");
        SecurityActivity sec = Robolectric.buildActivity(SecurityActivity.class, Shadows.shadowOf(s).getNextStartedActivity()).setup().get();
        TestViews.find(screen(sec), "至少 6 位").setText("better2");
        TestViews.find(screen(sec), "再输入一次").setText("better2");
        // The current-password field is taken as the first EditText inside the parent of the label
        // "当前密码".
        TestViews.first((View) TestViews.find(screen(sec), "当前密码").getParent(), android.widget.EditText.class).setText("wrong99");
        TestViews.find(screen(sec), "修改密码").performClick();
        TestBackend.await(() -> "原密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("原密码不正确", ShadowToast.getTextOfLatestToast());
        TestViews.first((View) TestViews.find(screen(sec), "当前密码").getParent(), android.widget.EditText.class).setText("secret1");
        TestViews.find(screen(sec), "修改密码").performClick();
        TestBackend.await(() -> "密码已修改，下次用新密码登录".equals(ShadowToast.getTextOfLatestToast()));
        // Logging in with the new password returns a token, so the second attempt did change it.
        assertTrue(TestBackend.call("/api/auth/login", new JSONObject().put("email", "safe@example.cn").put("password", "better2"), null).has("token"));
    }
}
