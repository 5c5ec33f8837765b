/*
 * Asks /api/fare for PlanActivity's route off the UI thread (val$force asks the server to refresh); PlanActivity$16$1 applies the reply.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class PlanActivity$16 implements Runnable {
    final PlanActivity this$0;
    final boolean val$force;
    final JSONObject val$body;

    PlanActivity$16(PlanActivity this$0, boolean force, JSONObject body) {
        this.this$0 = this$0;
        this.val$force = force;
        this.val$body = body;
    }

    public void run() {
        Api.Res r = Api.post(this$0, "/api/fare", val$body);
        this$0.runOnUiThread(new PlanActivity$16$1(this, r));
    }
}
