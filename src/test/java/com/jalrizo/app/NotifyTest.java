/*
 * Tests ride reminders through Robolectric's shadow AlarmManager and NotificationManager.
 * subscribed prepares a signed-in user with chosen ride times and a 35次票 subscription planning 2
 * rides today. A test then opens an activity, reads the scheduled alarms, fires one and checks the
 * title and text of the notification the app posts.
 */
package com.jalrizo.app;

import static com.jalrizo.app.BackendTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** Ride reminders: alarms the app arms, and what a fired alarm posts, against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class NotifyTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void backend() throws Exception { TestBackend.start(); }

    ShadowAlarmManager alarms() { return Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }

    /**
     * Tests read entry 0 once the first notification has been posted.
     */
    List<Notification> posted() { return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(); }

    /** Signs in a user with a 35-ride ticket subscription riding twice today, at the given ride times. */
    String subscribed(String email, JSONArray rideTimes) throws Exception {
        String token = TestBackend.register(email, "secret1");
        TestBackend.call("/api/me/ride-times", new JSONObject().put("times", rideTimes), token);
        TestBackend.call("/api/subscribe", new JSONObject().put("from", "莘庄").put("to", "徐家汇").put("fare", 4).put("planLabel", "35次票")
                .put("rides", new JSONObject().put(MainActivity.fmtStatic(Calendar.getInstance()), 2)), token);
        Store.set(app, "token", token);
        return token;
    }

    @Test public void firedRideTimeAlarmPostsCountedRideWithTicketUse() throws Exception {
        subscribed("slot@example.cn", new JSONArray().put("00:00"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> TestViews.hasText(screen(a), "我的订阅"));
        // The earliest pending alarm, expected at 00:00:08 tomorrow for the 00:00 ride time and
        // compared to the millisecond.
        ShadowAlarmManager.ScheduledAlarm next = alarms().peekNextScheduledAlarm();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 0); tomorrow.set(Calendar.MINUTE, 0); tomorrow.set(Calendar.SECOND, 8); tomorrow.set(Calendar.MILLISECOND, 0);
        assertEquals(tomorrow.getTimeInMillis(), next.getTriggerAtMs());
        // Two alarms are armed in total for this setup.
        assertEquals(2, alarms().getScheduledAlarms().size());

        alarms().fireAlarm(next);
        // The notification depends on a backend reply, so the looper runs until one is posted.
        TestBackend.await(() -> !posted().isEmpty());
        Notification n = posted().get(0);
        assertEquals("到点累计 · 今日第 1 次已计入", n.extras.getString(Notification.EXTRA_TITLE));
        // First ride of today counted on the 35-ride ticket: used 1/35, leaving 35 − 1 = 34.
        assertEquals("00:00 乘车已自动计入 · 本卡已用 1/35，剩 34 次", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void savedRideTimesReArmSlotAlarmsAtOnce() throws Exception {
        subscribed("retime@example.cn", new JSONArray().put("00:00"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.await(() -> TestViews.hasText(screen(a), "我的订阅"));
        SettingsActivity s = AccountTest.openFromProfileTab(a, "设置", SettingsActivity.class);
        // Two space-separated times go into the field found by its hint.
        TestViews.find(screen(s), "如 07:30").setText("06:50 19:20");
        TestViews.find(screen(s), "保存乘坐时间").performClick();
        // Saving re-arms immediately, with no restart, giving at least four alarms.
        assertTrue(alarms().getScheduledAlarms().size() >= 4);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Minutes after midnight: 06:50 is 6 × 60 + 50 = 410 and 19:20 is 1160, so no alarm
            // may remain at the old 00:00.
            int min = at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
            assertTrue(min == 6 * 60 + 50 || min == 19 * 60 + 20);
        }
    }

    @Test public void dailyReminderSwitchArmsAlarmThatPostsDuePeriod() throws Exception {
        subscribed("daily@example.cn", new JSONArray().put("23:59"));
        // Posting notifications needs this runtime permission on newer Android releases, so it is
        // granted up front.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first switch in Settings turns the daily reminder on and stores notifyEnable as 1.
        TestViews.first(screen(s), ToggleSwitch.class).performClick();
        assertEquals("1", Store.get(s, "notifyEnable", ""));
        ShadowAlarmManager.ScheduledAlarm daily = alarms().peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(daily.getTriggerAtMs());
        // The daily alarm is due in hour 8 and strictly later than now.
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(daily.getTriggerAtMs() > System.currentTimeMillis());

        alarms().fireAlarm(daily);
        TestBackend.await(() -> !posted().isEmpty());
        assertEquals("该查询下一期方案了", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        // After firing, exactly one alarm is still scheduled.
        assertEquals(1, alarms().getScheduledAlarms().size());
    }
}
