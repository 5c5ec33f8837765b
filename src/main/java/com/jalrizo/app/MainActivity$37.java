/*
 * Posts the subscription (POST /api/subscribe); MainActivity$37$1 handles the answer.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$37 implements Runnable {
    final MainActivity this$0;
    final JSONObject val$body;

    MainActivity$37(MainActivity this$0, JSONObject body) {
        this.this$0 = this$0;
        this.val$body = body;
    }

    /**
     * The task is started on a new thread by postSubscribe. Every reply, failed ones included, is
     * passed through runOnUiThread to MainActivity$37$1.
     */
    public void run() {
        Api.Res r = Api.post(this$0, "/api/subscribe", val$body);
        this$0.runOnUiThread(new MainActivity$37$1(this, r));
    }
}
