/*
 * Runs a GET for MainActivity$4$1, which shows the subscription data it returns.
 */
package com.jalrizo.app;

class MainActivity$4 implements Runnable {
    final MainActivity this$0;
    final String val$path;

    MainActivity$4(MainActivity this$0, String path) {
        this.this$0 = this$0;
        this.val$path = path;
    }

    public void run() {
        Api.Res r = Api.get(this$0, val$path);
        this$0.runOnUiThread(new MainActivity$4$1(this, r));
    }
}
