/*
 * Asks POST /api/fare for the route val$f0 → val$t0; MainActivity$30$1 applies the answer if the route is unchanged.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$30 implements Runnable {
    final MainActivity this$0;
    final String val$f0, val$t0;
    final JSONObject val$body;

    MainActivity$30(MainActivity this$0, String f0, String t0, JSONObject body) {
        this.this$0 = this$0;
        this.val$f0 = f0;
        this.val$t0 = t0;
        this.val$body = body;
    }

    public void run() {
        Api.Res r = Api.post(this$0, "/api/fare", val$body);
        this$0.runOnUiThread(new MainActivity$30$1(this, r));
    }
}
