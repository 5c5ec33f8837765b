/*
 * A receiver that, when the slot alarm fires, checks the notify setting, login state and saved
 * subscription flag on the main thread, then does the network work on a background thread kept
 * alive by goAsync. The thread reschedules the series, finds a subscription id (from Store, or
 * else the first entry the subscriptions endpoint returns, which it caches), fetches that
 * subscription's detail and passes it with the fired slot to SlotNotify.onDetail. pr.finish runs
 * last on the thread, ending the async broadcast.
 */
package com.jalrizo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fires the slot alarm. On fire it asynchronously pulls the saved subscription's per-slot status
 * from the backend and hands it to {@link SlotNotify}. If that check fails, a single delayed retry
 * is scheduled (unless this fire is already the retry). When notifications are off, the user is
 * logged out or has no subscription, all alarms are cancelled.
 */
public class SlotAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context ctx, final Intent intent) {
        final Context app = ctx.getApplicationContext();
        Api.init(app);
        if (!SlotNotify.enabled(app) || !Api.loggedIn()
                || !"1".equals(Store.get(app, "hasSub", "0"))) { SlotNotify.cancelAll(app); return; }
        // getStringExtra gives null when the extra is absent, and that value is passed on as-is to
        // onDetail and scheduleRetry.
        final String slot = intent == null ? "" : intent.getStringExtra("slot");
        final boolean retry = intent != null && intent.getBooleanExtra("retry", false);

        final PendingResult pr = goAsync();
        new Thread(new Runnable() { @Override public void run() {
            // Stays false on any thrown error, a failed response or a missing id, and that
            // triggers the retry below.
            boolean delivered = false;
            try {
                // Reschedule the recurring alarm first so a failure below can't stop the series.
                SlotNotify.scheduleFromStore(app);
                String id = Store.get(app, "subId", "");
                if (id.length() == 0) {
                    Api.Res lr = Api.get(app, "/api/subscriptions");
                    if (lr.ok && lr.data != null) {
                        JSONArray subs = lr.data.optJSONArray("subs");
                        if (subs != null && subs.length() > 0) {
                            JSONObject s = subs.optJSONObject(0);
                            // Only the first subscription in the list is used.
                            id = s == null ? "" : s.optString("id", "");
                            if (id.length() > 0) Store.set(app, "subId", id);
                        }
                    }
                }
                if (id.length() > 0) {
                    Api.Res dr = Api.get(app, "/api/subscriptions/" + id);
                    if (dr.ok && dr.data != null) { SlotNotify.onDetail(app, dr.data, slot); delivered = true; }
                }
            } catch (Throwable ignore) {
            }
            // A fire that carries retry=true never schedules another retry from here.
            if (!delivered && !retry) {        // realtime check missed → one delayed retry (no spam)
                try { SlotNotify.scheduleRetry(app, slot); } catch (Throwable ignore) {}
            }
            // Called at the end of the thread after the work and any retry scheduling; the
            // broadcast's async window is released only here.
            try { pr.finish(); } catch (Throwable ignore) {}
        }}).start();
    }
}
