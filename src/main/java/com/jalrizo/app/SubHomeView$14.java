/*
 * Removes one ride record (POST /api/subscriptions/{id}/record/remove); SubHomeView$14$1 or $14$2 reports the result.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$14 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    final String recordId;
    final SubHomeView.Cb cb;

    SubHomeView$14(android.app.Activity act, android.content.Context c, JSONObject info, String recordId, SubHomeView.Cb cb) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.recordId = recordId;
        this.cb = cb;
    }

    public void run() {
        JSONObject b = new JSONObject();
        // The record id travels in the body while the subscription id goes in the path, e.g. path
        // "/api/subscriptions/{id}/record/remove" with body {"recordId": …}.
        try { b.put("recordId", recordId); } catch (Exception ignored) {}
        // Blocking call on the caller's thread; run must be started off the UI thread.
        Api.Res r = Api.post(c, "/api/subscriptions/" + SubHomeView.idOf(info) + "/record/remove", b);
        // Either $14$1 or $14$2 runs on the UI thread, never both.
        act.runOnUiThread(r.ok ? new SubHomeView$14$1(this) : new SubHomeView$14$2(this));
    }
}
