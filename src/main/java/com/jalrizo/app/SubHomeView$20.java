/*
 * Posts one dashboard request on the calling (worker) thread; SubHomeView$20$1 tells the host to reload.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$20 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final String path;
    final JSONObject body;
    final SubHomeView.Cb cb;

    SubHomeView$20(android.app.Activity act, android.content.Context c, String path, JSONObject body, SubHomeView.Cb cb) {
        this.act = act;
        this.c = c;
        this.path = path;
        this.body = body;
        this.cb = cb;
    }

    public void run() {
        new SubHomeView$7(act, c, path, body, new SubHomeView$20$1(this), null).run();
    }
}
