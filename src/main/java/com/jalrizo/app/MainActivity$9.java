/*
 * Loads one subscription (GET /api/subscriptions/{id}); MainActivity$9$1 shows it.
 */
package com.jalrizo.app;

class MainActivity$9 implements Runnable {
    final MainActivity this$0;
    final String val$id;

    MainActivity$9(MainActivity this$0, String id) {
        this.this$0 = this$0;
        this.val$id = id;
    }

    public void run() {
        // The task is started only by loadSub, which rejects null or empty ids, so the path always
        // ends in a non-empty id.
        Api.Res r = Api.get(this$0, "/api/subscriptions/" + val$id);
        this$0.runOnUiThread(new MainActivity$9$1(this, r));
    }
}
