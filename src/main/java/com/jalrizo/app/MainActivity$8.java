/*
 * Loads the subscription list (GET /api/subscriptions) for the subscription tab; MainActivity$8$1 handles it.
 */
package com.jalrizo.app;

class MainActivity$8 implements Runnable {
    final MainActivity this$0;

    MainActivity$8(MainActivity this$0) {
        this.this$0 = this$0;
    }

    public void run() {
        Api.Res r = Api.get(this$0, "/api/subscriptions");
        this$0.runOnUiThread(new MainActivity$8$1(this, r));
    }
}
