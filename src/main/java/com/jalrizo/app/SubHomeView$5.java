/*
 * Unsubscribes (POST /api/unsubscribe with the subscription id); SubHomeView$5$1 or $5$2 reports the result.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$5 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    final SubHomeView.Cb cb;

    SubHomeView$5(android.app.Activity act, android.content.Context c, JSONObject info, SubHomeView.Cb cb) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.cb = cb;
    }

    /**
     * SubHomeView's cancel dialog starts this on a new Thread and passes the whole dashboard reply
     * as info. idOf therefore reads the id from its sub object.
     */
    public void run() {
        JSONObject b = new JSONObject();
        try { b.put("id", SubHomeView.idOf(info)); } catch (Exception ignored) {}
        Api.Res r = Api.post(c, "/api/unsubscribe", b);
        // The network call stays off the UI thread. Only the success flag chooses which of $5$1 or
        // $5$2 runs back on the UI thread, and cb goes with this instance so those classes can
        // reach it.
        act.runOnUiThread(r.ok ? new SubHomeView$5$1(this) : new SubHomeView$5$2(this));
    }
}
