/*
 * Loads the subscription list for MainActivity$6$1.
 */
package com.jalrizo.app;

class MainActivity$6 implements Runnable {
    final MainActivity this$0;

    MainActivity$6(MainActivity this$0) {
        this.this$0 = this$0;
    }

    /**
     * The task runs on a worker thread. MainActivity$6$1 receives the reply on the UI thread,
     * whether it failed or succeeded.
     */
    public void run() {
        Api.Res r = Api.get(this$0, "/api/subscriptions");
        this$0.runOnUiThread(new MainActivity$6$1(this, r));
    }
}
