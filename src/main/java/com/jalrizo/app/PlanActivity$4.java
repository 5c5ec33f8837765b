/*
 * Posts PlanActivity's rolling-plan request off the UI thread; PlanActivity$4$1 renders the reply.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class PlanActivity$4 implements Runnable {
    final PlanActivity this$0;
    final JSONObject val$body;

    PlanActivity$4(PlanActivity this$0, JSONObject body) {
        this.this$0 = this$0;
        this.val$body = body;
    }

    public void run() {
        Api.Res r = Api.post(this$0, "/api/plan/rolling", val$body);
        this$0.runOnUiThread(new PlanActivity$4$1(this, r));
    }
}
