/*
 * Reports today as a day off (POST /api/subscriptions/{id}/record, type skip) so the plan is rearranged; SubHomeView$25$1 reports success.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$25 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    final SubHomeView.Cb cb;

    SubHomeView$25(android.app.Activity act, android.content.Context c, JSONObject info, SubHomeView.Cb cb) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.cb = cb;
    }

    public void run() {
        JSONObject b = new JSONObject();
        try {
            // Today is taken from the device clock at run time, formatted by
            // MainActivity.fmtStatic.
            b.put("date", MainActivity.fmtStatic(java.util.Calendar.getInstance()));
            b.put("type", "skip");
            // One skipped ride per report.
            b.put("count", 1);
        } catch (Exception ignored) {}
        // Runs SubHomeView$7 on the current thread with no failure callback (null); only success
        // reaches $25$1.
        new SubHomeView$7(act, c, "/api/subscriptions/" + SubHomeView.idOf(info) + "/record", b,
                new SubHomeView$25$1(this), null).run();
    }
}
