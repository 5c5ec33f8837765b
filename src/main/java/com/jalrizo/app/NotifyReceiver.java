/*
 * Handles the reminder broadcast: the next alarm is re-armed first, then the stored enable flag,
 * login state and notification permission are checked on the calling thread. Only when all pass
 * does a new thread fetch subscriptions and inspect the first one, choosing a period-due or a
 * low-rides message. postNotify then creates the channel, the tap intent that opens MainActivity
 * and the notification itself.
 */
package com.jalrizo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fires when the daily reminder alarm is due. Loads the first subscription
 * and posts a notification when the next period is due or only a few rides
 * are left on the card.
 *
 * goAsync() lets the HTTP call run off the main thread after onReceive returns.
 */
public class NotifyReceiver extends BroadcastReceiver {
  /**
   * Shared by channel creation and the O+ builder; the two must match for the notification to land
   * in this channel.
   */
  private static final String CHANNEL = "ride_reminder";

  @Override public void onReceive(final Context context, final Intent intent) {
    // Re-arm the next alarm first, before any early return.
    NotifyScheduler.schedule(context);

    if (!"1".equals(Store.get(context, "notifyEnable", "0"))) return;
    if (!Api.loggedIn()) return;

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !nm.areNotificationsEnabled()) return;

    final PendingResult pending = goAsync();
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          Api.init(context);
          Api.Res r = Api.get(context, "/api/subscriptions");
          if (!r.ok || r.data == null) return;
          JSONArray subs = r.data.optJSONArray("subs");
          if (subs == null || subs.length() == 0) return;
          JSONObject sub = subs.optJSONObject(0);
          if (sub == null) return;
          // The due test compares strings lexicographically, so it orders dates only if
          // nextQueryDate uses the same fixed-width form as today; any value not 10 characters
          // long, including the empty default, never counts as due.
          String today = MainActivity.fmtStatic(Calendar.getInstance());
          String next = sub.optString("nextQueryDate", "");
          JSONObject stats = sub.optJSONObject("stats");
          // Missing stats default to leftover 99 and capacity 0, which keeps the low-rides branch
          // off; e.g. leftover 3 with capacity 20 gives the title 次卡仅剩 3 次.
          int left = stats == null ? 99 : stats.optInt("leftover", 99);
          int cap = stats == null ? 0 : stats.optInt("capacity", 0);

          String title = null, body = null;
          // The due message takes precedence when both conditions hold.
          if (next.length() == 10 && today.compareTo(next) >= 0) {
            title = "该查询下一期方案了";
            body = "次卡周期已到，打开看看今天激活哪个方案最划算";
          } else if (cap > 0 && left > 0 && left <= 5) {
            title = "次卡仅剩 " + left + " 次";
            body = "消耗速度变快会提前用完，注意安排乘车";
          }
          if (title != null) postNotify(context, title, body);
        } catch (Throwable ignore) {
          // never let a background alarm crash the process
        } finally {
          pending.finish();
        }
      }
    }).start();
  }

  private void postNotify(Context context, String title, String body) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL, "乘车提醒", NotificationManager.IMPORTANCE_DEFAULT);
      ch.setDescription("该查下一期方案 / 次卡剩余不足时提醒");
      nm.createNotificationChannel(ch);
    }
    Intent open = new Intent(context, MainActivity.class);
    open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pi = PendingIntent.getActivity(context, 2001, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(context, CHANNEL)
        : new Notification.Builder(context);
    b.setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body == null ? "" : body)
        .setStyle(new Notification.BigTextStyle().bigText(body == null ? "" : body))
        .setAutoCancel(true)
        .setContentIntent(pi);
    // With the fixed id 3001, a new reminder replaces one still showing.
    nm.notify(3001, b.build());
  }
}
