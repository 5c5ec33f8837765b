/*
 * Loads the signed-in user (GET /api/auth/me); MainActivity$7$1 caches it.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$7 implements Runnable {
    final MainActivity this$0;

    MainActivity$7(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * The task is started from onCreate, after sign-in and on profile refresh. A failed reply, or
     * one without a user, schedules no UI callback.
     */
    public void run() {
        Api.Res r = Api.get(this$0, "/api/auth/me");
        JSONObject user = r.ok && r.data != null ? r.data.optJSONObject("user") : null;
        if (user != null) this$0.runOnUiThread(new MainActivity$7$1(this, user));
    }
}
