/*
 * Sends a subscribe request for PlanActivity off the UI thread; PlanActivity$6$1 updates the button with the reply.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class PlanActivity$6 implements Runnable {
    final PlanActivity this$0;
    final android.widget.TextView val$btn;
    final JSONObject val$body;

    PlanActivity$6(PlanActivity this$0, android.widget.TextView btn, JSONObject body) {
        this.this$0 = this$0;
        this.val$btn = btn;
        this.val$body = body;
    }

    public void run() {
        Api.Res r = Api.post(this$0, "/api/subscribe", val$body);
        this$0.runOnUiThread(new PlanActivity$6$1(this, r));
    }
}
