/*
 * Removes one ride record (POST /api/subscriptions/{id}/record/remove); SubHomeView$29$2 reports a failure.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$29 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    final String recordId;

    /**
     * Unlike SubHomeView$14, it keeps no host callback, so a success leads to no reload from here.
     */
    SubHomeView$29(android.app.Activity act, android.content.Context c, JSONObject info, String recordId) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.recordId = recordId;
    }

    public void run() {
        JSONObject b = new JSONObject();
        try { b.put("recordId", recordId); } catch (Exception ignored) {}
        // Blocking call; run must be started off the UI thread.
        Api.Res r = Api.post(c, "/api/subscriptions/" + SubHomeView.idOf(info) + "/record/remove", b);
        // Only a failure is sent to the UI thread; success has no UI follow-up.
        if (!r.ok) act.runOnUiThread(new SubHomeView$29$2(this));
    }
}
