/*
 * Schedules ride-time alarms for today and the next two days and posts a high-priority
 * notification when a detail refresh shows that today's counted rides have grown. onDetail is the
 * main entry point. It caches ride times, calls schedule to rebuild the alarms, gets today's count
 * from todayInfo, and compares that count with the "slotSeen" record in Store, so a notification
 * is sent only when the count rises above the value recorded for that subscription and day.
 * schedule always cancels every request code first. It then takes each day's slots from the
 * detail, or else from the saved plan, and finally from the local ride times. scheduleRetry adds
 * one separate alarm about a minute later.
 */
package com.jalrizo.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** 结构化"到点提醒"：生成各次乘坐提醒，以通知形式触发。*/
public final class SlotNotify {

    /**
     * Channel id used both when the channel is created and when the notification is built on API
     * 26+.
     */
    private static final String CHANNEL = "slot_accumulate_hi";
    /**
     * Fixed id, so each new accumulation notification replaces the one already shown instead of
     * stacking.
     */
    private static final int NOTIFY_ID = 3002;
    private static final int RC_BASE = 5100;     // 一天最多12班 + 3天->36
    /**
     * The retry alarm has its own request code outside the slot range 5100 to 5135, so cancelAll
     * clears it with a separate lookup.
     */
    private static final int RC_RETRY = 5200;
    private static final int MAX_PER_DAY = 12;
    /**
     * Total slot request codes. schedule stops handing out codes at this count, and cancelAll
     * walks exactly this many, so the two must stay in step.
     */
    private static final int RC_COUNT = 36;

    private SlotNotify() {}

    /**
     * Notifications count as enabled when "slotNotify" was never stored. Any stored value other
     * than "1" disables them.
     */
    public static boolean enabled(Context ctx) {
        return "1".equals(Store.get(ctx, "slotNotify", "1"));
    }

    /** 保存未来3天的有效乘坐计划。 */
    private static void writeSlotPlan(Context ctx, JSONObject sub) {
        // Stores one yyyy-MM-dd key for each of today and the next two days, so scheduleFromStore
        // can reuse the plan without a detail. Any failure is swallowed and the previous plan
        // stays.
        try {
            JSONObject plan = new JSONObject();
            Calendar day = Calendar.getInstance();
            for (int i = 0; i < 3; i++) {
                Calendar d = (Calendar) day.clone();
                // Adding to DAY_OF_YEAR rolls over month and year ends, so December 31 plus one
                // day becomes January 1 of the next year.
                d.add(Calendar.DAY_OF_YEAR, i);
                String dayKey = dateStr(d);
                plan.put(dayKey, slotsForDay(sub, dayKey));
            }
            Store.set(ctx, "slotPlan", plan.toString());
        } catch (Exception ignored) {}
    }

    /** 读取之前刷新详情保存的本地乘坐计划。 */
    private static JSONArray planSlots(Context ctx, String dayKey) {
        try {
            String raw = Store.get(ctx, "slotPlan", "");
            // Returning null here, or for a missing or empty day entry, makes schedule fall back
            // to localSlots.
            if (raw.length() == 0) return null;
            JSONArray arr = new JSONObject(raw).optJSONArray(dayKey);
            return arr == null || arr.length() == 0 ? null : arr;
        } catch (Exception e) { return null; }
    }

    /** 本地已保存的乘坐时间；为空时默认 06:00。 */
    static JSONArray localSlots(Context ctx) {
        try {
            // A malformed or empty stored array falls through to the single 06:00 default.
            JSONArray a = new JSONArray(Store.get(ctx, "rideTimes", "[]"));
            if (a.length() > 0) return a;
        } catch (Exception ignored) {}
        JSONArray d = new JSONArray();
        d.put("06:00");
        return d;
    }

    /** 服务端的当日覆盖优先于默认乘坐时间；缺失时回到默认时间或早班。 */
    static JSONArray slotsForDay(JSONObject sub, String dayKey) {
        // An override array that is present but empty is treated as missing. A null sub skips
        // straight to the 06:00 default.
        JSONObject ov = sub == null ? null : sub.optJSONObject("timeOverrides");
        JSONArray ovd = ov == null ? null : ov.optJSONArray(dayKey);
        if (ovd != null && ovd.length() > 0) return ovd;
        JSONArray rt = sub == null ? null : sub.optJSONArray("rideTimes");
        if (rt != null && rt.length() > 0) return rt;
        JSONArray d = new JSONArray();
        d.put("06:00");
        return d;
    }

    /**
     * Converts "H:mm" into minutes since midnight, so "7:05" gives 425. It returns -1 for anything
     * without exactly two parts, for non-numbers, and for out-of-range values such as "24:00". A
     * null argument becomes the text "null" and also yields -1.
     */
    static int parseMin(String v) {
        try {
            String[] p = String.valueOf(v).trim().split(":");
            if (p.length != 2) return -1;
            int h = Integer.parseInt(p[0].trim());
            int m = Integer.parseInt(p[1].trim());
            return h < 0 || h > 23 || m < 0 || m > 59 ? -1 : h * 60 + m;
        } catch (Exception e) { return -1; }

    }

    /**
     * Inverse of parseMin, so 425 becomes "07:05". Callers pass values below 1440 that came from
     * parseMin.
     */
    static String fmtMin(int min) {
        return String.format(Locale.CHINA, "%02d:%02d", min / 60, min % 60);
    }

    /** 解析、去重并排序乘坐时间（分钟）；为空时默认 06:00。 */
    static List<Integer> sortedSlots(JSONArray arr) {
        List<Integer> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                int m = parseMin(arr.optString(i, ""));
                // Invalid entries (-1) are dropped and repeated times are kept once. contains
                // compares the boxed values by equality.
                if (m >= 0 && !out.contains(m)) out.add(m);
            }
        }
        // 360 minutes is 06:00, the same default used by localSlots and slotsForDay.
        if (out.isEmpty()) out.add(360);
        Collections.sort(out);
        return out;
    }

    /**
     * Local date as yyyy-MM-dd. Calendar.MONTH is zero-based, hence the +1. This string keys the
     * daily entries, the plan and the seen record.
     */
    static String dateStr(Calendar c) {
        return String.format(Locale.CHINA, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /** 今日信息：计划/跳过/实际次数、已到点的有效次数及乘坐时间。*/
    static JSONObject todayInfo(JSONObject d, JSONObject sub) {
        // Looks up today's entry in d.daily by date. It returns null when there is no such entry
        // or on any JSON error, and onDetail then stops.
        try {
            Calendar now = Calendar.getInstance();
            String today = dateStr(now);
            JSONArray daily = d.optJSONArray("daily");
            JSONObject y = null;
            if (daily != null) {
                for (int i = 0; i < daily.length(); i++) {
                    JSONObject o = daily.optJSONObject(i);
                    if (o != null && today.equals(o.optString("date"))) {
                        y = o;
                        break;
                    }
                }
            }
            if (y == null) return null;
            int planned = y.optInt("planned", 0);
            int skipped = y.optInt("skipped", 0);
            int actual = y.optInt("actual", 0);
            List<Integer> slots = sortedSlots(slotsForDay(sub, today));
            int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            int passed = 0;
            // A slot counts as passed from its own minute on, so a 07:30 slot is counted at 07:30.
            for (int s : slots) if (s <= nowMin) passed++;
            // Effective count: passed slots, capped at planned, minus skipped, floored at 0.
            // Example: slots 07:00, 08:00 and 18:00, now 08:30, planned 4, skipped 1. Then passed
            // is 2, min(4, 2) is 2, and n is 1.
            int n = Math.max(0, Math.min(planned, passed) - skipped);
            JSONObject out = new JSONObject();
            out.put("date", today);
            out.put("planned", planned);
            out.put("skipped", skipped);
            out.put("actual", actual);
            out.put("n", n);
            JSONArray arr = new JSONArray();
            // The sorted minute values are stored so effectiveSlotLabel can index them.
            for (int s : slots) arr.put(s);
            out.put("slots", arr);
            return out;
        } catch (Exception e) { return null; }
    }

    /** 第 n 次有效乘坐对应的时间；找不到时用触发标签。 */
    static String effectiveSlotLabel(JSONObject info, int n, String triggerLabel) {
        try {
            JSONArray slots = info.optJSONArray("slots");
            int skipped = info.optInt("skipped", 0);
            // Skipped rides are taken to occupy the earliest slots, so the nth effective ride maps
            // to index skipped+n-1. With skipped 1 and n 1 the label is the second slot.
            int idx = skipped + n - 1;
            if (slots != null && idx >= 0 && idx < slots.length())
                return fmtMin(slots.optInt(idx));
        } catch (Exception ignored) {}
        // A null trigger label becomes empty, and the notification body then omits the time.
        return triggerLabel == null ? "" : triggerLabel;
    }

    private static JSONObject readSeen(Context ctx) {
        try {
            String raw = Store.get(ctx, "slotSeen", "");
            // Null means no baseline exists, and onDetail then treats the refresh as a new day.
            if (raw == null || raw.length() == 0) return null;
            return new JSONObject(raw);
        } catch (Exception e) { return null; }
    }

    /**
     * A single record is overwritten each time, so only the latest subscription and day are
     * remembered.
     */
    private static void writeSeen(Context ctx, String subId, String today, int maxN) {
        try {
            JSONObject o = new JSONObject();
            o.put("subId", subId);
            o.put("date", today);
            o.put("maxN", maxN);
            Store.set(ctx, "slotSeen", o.toString());
        } catch (Exception ignored) {}
    }

    /** 详情刷新回调：今日有效次数增加时发出通知。 */
    public static synchronized void onDetail(Context ctx, JSONObject d, String triggerLabel) {
        // All of these early returns happen before schedule, so existing alarms stay untouched in
        // these cases.
        if (d == null) return;
        JSONObject sub = d.optJSONObject("sub");
        if (sub == null) return;
        if ("archived".equals(sub.optString("status"))
                || d.optBoolean("expired")) return;
        if (!enabled(ctx) || !Api.loggedIn()) return;
        String subId = sub.optString("id", "");
        if (subId.length() == 0) return;

        // Cached so that localSlots has the server ride times when no detail or plan entry is
        // available.
        JSONArray rt = sub.optJSONArray("rideTimes");
        if (rt != null && rt.length() > 0) {
            try { Store.set(ctx, "rideTimes", rt.toString()); } catch (Exception ignored) {}
        }

        // Alarms are rebuilt on every refresh before the notify decision, so they follow the
        // latest times even when nothing is shown.
        schedule(ctx, d);

        JSONObject info = todayInfo(d, sub);
        if (info == null) return;
        int n = info.optInt("n");
        String today = info.optString("date");

        JSONObject seen = readSeen(ctx);
        boolean sameDay = seen != null
                && subId.equals(seen.optString("subId"))
                && today.equals(seen.optString("date"));
        // The stored maximum carries over only for the same subscription and date. Switching
        // subscription or crossing midnight resets it to 0.
        int lastMax = sameDay ? seen.optInt("maxN", 0) : 0;
        boolean hasLabel = triggerLabel != null && triggerLabel.length() > 0;
        boolean isNewDay = !sameDay;

        // 新的一天且无触发标签时只记录基线，不通知。
        if (isNewDay && !hasLabel) {
            // Rides already counted before the day's first unlabelled refresh are absorbed into
            // the baseline.
            writeSeen(ctx, subId, today, n);
            return;
        }
        // With no increase, nothing is shown. On the same day maxN is left as it was, so a count
        // that dips and returns to an earlier value does not notify again.
        if (n <= lastMax) {
            if (isNewDay) writeSeen(ctx, subId, today, n);
            return;
        }
        String label = effectiveSlotLabel(info, n, triggerLabel);
        notifyAccumulated(ctx, d, info, label);
        // Recorded after notifying, so the same count never produces a second notification that
        // day.
        writeSeen(ctx, subId, today, n);
    }

    private static void notifyAccumulated(Context ctx, JSONObject d, JSONObject info,
                                          String slot) {
        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // When the user has turned notifications off on API 24+, the method returns silently.
        // onDetail still records n as seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return;

        int n = info.optInt("n", 0);
        StringBuilder body = new StringBuilder();
        if (slot != null && slot.length() > 0) body.append(slot).append(" 乘车已自动计入");
        else body.append("乘车已自动计入");
        // Any failure while reading the card leaves the body with only the first sentence.
        try {
            JSONObject card = SubHomeView.activeCard(d);
            if (card != null) {
                // count is at least 1, so the usage text never shows "/0".
                int count = Math.max(1, card.optInt("count"));
                boolean hasRemain = card.has("remain0") || card.has("remainNow");
                int remain, used;
                // remainNow is preferred over remain0, which itself falls back to remain. used is
                // count minus remain, floored at 0. For example, count 10 and remainNow 7 show "已用
                // 3/10，剩 7 次".
                if (hasRemain) {
                    remain = Math.max(0, card.has("remainNow")
                            ? card.optInt("remainNow")
                            : card.optInt("remain0", card.optInt("remain")));
                    used = Math.max(0, count - remain);
                } else {
                    // Without either remain field, remain comes from leftover, else remain. When
                    // activate holds a ten-character value, used comes from
                    // SubHomeView.usedInWindow instead of count minus remain.
                    remain = Math.max(0, card.has("leftover")
                            ? card.optInt("leftover") : card.optInt("remain", 0));
                    String act = card.optString("activate");
                    used = act.length() == 10
                            ? SubHomeView.usedInWindow(d, card)
                            : Math.max(0, count - remain);
                }
                body.append(" · 本卡已用 ").append(used).append("/").append(count)
                    .append("，剩 ").append(remain).append(" 次");
            } else {
                body.append(" · 当前按次乘车");
            }
        } catch (Throwable ignored) {}

        String title = "到点累计 · 今日第 " + n + " 次已计入";
        String text = body.toString();

        // Creating a channel with an existing id does not reset the importance or vibration the
        // user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL, "到点累计通知",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("到了你设置的乘坐时间、自动计入乘车次数时提醒"
                    + "已用 / 剩余次数");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("tab", TabBar.TAB_SUBS);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT with the fixed request code refreshes the extras of the single tap
        // intent. FLAG_IMMUTABLE is required from API 31.
        PendingIntent pi = PendingIntent.getActivity(ctx, 2002, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL)
                : new Notification.Builder(ctx);
        // Priority and defaults take effect only below API 26. From 26 on, the channel's
        // importance and vibration apply instead.
        b.setSmallIcon(R.mipmap.ic_launcher)
         .setContentTitle(title)
         .setContentText(text)
         .setStyle(new Notification.BigTextStyle().bigText(text))
         .setPriority(Notification.PRIORITY_HIGH)
         .setDefaults(Notification.DEFAULT_ALL)
         .setAutoCancel(true)
         .setContentIntent(pi);
        nm.notify(NOTIFY_ID, b.build());
    }

    /**
     * From API 31 exact alarms depend on a permission the user can revoke. false, including any
     * failure, sends callers to the inexact setter.
     */
    private static boolean canExact(AlarmManager am) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { return am.canScheduleExactAlarms(); }
            catch (Throwable e) { return false; }
        }
        return true;
    }

    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE);
        if (am != null) cancelAll(ctx, am);
    }

    private static void cancelAll(Context ctx, AlarmManager am) {
        // FLAG_NO_CREATE only looks up existing PendingIntents. Matching ignores extras, so each
        // code is found whatever slot it carried. Both the alarm and the PendingIntent are
        // cancelled.
        for (int i = 0; i < RC_COUNT; i++) {
            PendingIntent pi = PendingIntent.getBroadcast(ctx, RC_BASE + i,
                    new Intent(ctx, SlotAlarmReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pi != null) { am.cancel(pi); pi.cancel(); }
        }
        PendingIntent r = PendingIntent.getBroadcast(ctx, RC_RETRY,
                new Intent(ctx, SlotAlarmReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (r != null) { am.cancel(r); r.cancel(); }
    }

    /** 约 60 秒后安排一次重试提醒；单次，不轮询。 */
    public static void scheduleRetry(Context ctx, String slot) {
        // Same gate as schedule, except that the hasSub flag is not checked.
        if (!enabled(ctx) || !Api.loggedIn()) return;
        AlarmManager am = (AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE);
        if (am == null) return;
        Intent i = new Intent(ctx, SlotAlarmReceiver.class);
        if (slot != null && slot.length() > 0) i.putExtra("slot", slot);
        i.putExtra("retry", true);
        // The fixed RC_RETRY code means a new retry replaces any pending one, so at most one retry
        // is outstanding.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, RC_RETRY, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Wall-clock time about 60 seconds ahead. RTC_WAKEUP wakes the device to deliver it.
        long at = System.currentTimeMillis() + 60_000L;
        try {
            // The allow-while-idle setters fire even in Doze. A SecurityException from the exact
            // call falls back to the inexact setter, and any other failure is ignored.
            if (canExact(am)) am.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, at, pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (SecurityException e) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        } catch (Throwable ignored) {}
    }

    /** 为未来3天的乘坐时间设置提醒；每天最多12班，取消时遍历全部旧请求码。 */
    public static void schedule(Context ctx, JSONObject detail) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(
                Context.ALARM_SERVICE);
        if (am == null) return;
        // Cancelling before the gates means that turning notifications off, logging out, or losing
        // the subscription clears all alarms.
        cancelAll(ctx, am);
        if (!enabled(ctx) || !Api.loggedIn()) return;
        if (!"1".equals(Store.get(ctx, "hasSub", "0"))) return;

        JSONObject sub = detail == null ? null : detail.optJSONObject("sub");
        // 有详情时保存计划，无详情时复用上次保存的计划。
        if (sub != null) writeSlotPlan(ctx, sub);
        Calendar origin = Calendar.getInstance();
        // i is the next free request-code offset and is shared across days, so codes are packed.
        // If today has two future slots they use 5100 and 5101, and tomorrow starts at 5102.
        int i = 0;
        for (int dayOffset = 0; dayOffset < 3 && i < RC_COUNT; dayOffset++) {
            Calendar day = (Calendar) origin.clone();
            day.add(Calendar.DAY_OF_YEAR, dayOffset);
            String dayKey = dateStr(day);
            JSONArray arr = sub != null
                    ? slotsForDay(sub, dayKey)
                    : planSlots(ctx, dayKey);
            // Only reached without a sub and without a saved plan entry for that day.
            if (arr == null) arr = localSlots(ctx);
            List<Integer> mins = sortedSlots(arr);
            // Only the first 12 sorted times of a day are scheduled, so any later ones are
            // dropped.
            for (int k = 0; k < mins.size() && k < MAX_PER_DAY && i < RC_COUNT; k++) {
                int m = mins.get(k);
                Calendar c = (Calendar) day.clone();
                c.set(Calendar.HOUR_OF_DAY, m / 60);
                c.set(Calendar.MINUTE, m % 60);
                // The alarm fires at second 8 of the slot minute, with milliseconds cleared.
                c.set(Calendar.SECOND, 8);
                c.set(Calendar.MILLISECOND, 0);
                // Slots already past are skipped without using a request code, so today's elapsed
                // times get no alarm.
                if (c.getTimeInMillis() <= System.currentTimeMillis()) continue;
                Intent fire = new Intent(ctx, SlotAlarmReceiver.class);
                fire.putExtra("slot", fmtMin(m));
                PendingIntent pi = PendingIntent.getBroadcast(ctx, RC_BASE + i, fire,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE);
                try {
                    if (canExact(am)) am.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
                    else am.setAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
                } catch (SecurityException e) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            c.getTimeInMillis(), pi);
                } catch (Throwable ignored) {}
                // The offset advances even when setting the alarm failed with an ignored error.
                i++;
            }
        }
    }

    /** 用本地保存的计划与默认时间重新排期。*/
    public static void scheduleFromStore(Context ctx) {
        // A null detail makes schedule read the saved plan per day instead of rewriting it.
        schedule(ctx, null);
    }
}
