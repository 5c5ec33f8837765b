/*
 * Loads the signed-in user for MainActivity$5$1.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$5 implements Runnable {
    final MainActivity this$0;

    MainActivity$5(MainActivity this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        Api.Res r = Api.get(this$0, "/api/auth/me");
        // Only a successful reply with a "user" object reaches the UI thread. Failures or a
        // missing user post nothing at all.
        JSONObject user = r.ok && r.data != null ? r.data.optJSONObject("user") : null;
        if (user != null) this$0.runOnUiThread(new MainActivity$5$1(this, user));
    }
}
