/*
 * Turns the stored reminder time into the next wall-clock moment and registers it with
 * AlarmManager under one broadcast PendingIntent for NotifyReceiver; because NotifyReceiver calls
 * schedule on every firing, each alarm sets up the following day's.
 */
package com.jalrizo.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

/**
 * Arms a daily, Doze-tolerant alarm for the user's configured reminder time.
 */
public final class NotifyScheduler {
  /**
   * schedule and cancel find the same pending alarm only through this request code and the same
   * target intent.
   */
  private static final int RC = 1001;

  private NotifyScheduler() {}

  /** Returns the stored "HH:MM" reminder time, or 08:00 if missing or malformed. */
  public static String timeOf(Context ctx) {
    String t = Store.get(ctx, "notifyTime", "08:00");
    // e.g. "8:00" fails the two-digit pattern and yields 08:00.
    return t.matches("^\\d{2}:\\d{2}$") ? t : "08:00";
  }

  private static PendingIntent pi(Context ctx) {
    Intent i = new Intent(ctx, NotifyReceiver.class);
    return PendingIntent.getBroadcast(ctx, RC, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Re-arms for the next occurrence of the configured time (today, or tomorrow
   *  if that moment already passed), or cancels it when reminders are off.
   *  Safe to call repeatedly — replaces the pending alarm rather than stacking. */
  public static void schedule(Context ctx) {
    AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
    if (am == null) return;
    PendingIntent pi = pi(ctx);
    if (!"1".equals(Store.get(ctx, "notifyEnable", "0"))) {
      am.cancel(pi);
      return;
    }
    String[] hm = timeOf(ctx).split(":");
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
    cal.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    // A time equal to or before now moves to tomorrow; e.g. at 09:30 with 08:00 set, it fires at
    // 08:00 the next day.
    if (cal.getTimeInMillis() <= System.currentTimeMillis()) cal.add(Calendar.DAY_OF_YEAR, 1);
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
  }
}
