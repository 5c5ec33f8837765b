/*
 * Posts one request for the dashboard on the calling (worker) thread; SubHomeView$30$1 runs ok, or shows the error and runs fail, on the UI thread.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$30 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final String path;
    final JSONObject body;
    final Runnable ok;
    Runnable fail;

    SubHomeView$30(android.app.Activity act, android.content.Context c, String path, JSONObject body, Runnable ok, Runnable fail) {
        this.act = act;
        this.c = c;
        this.path = path;
        this.body = body;
        this.ok = ok;
        this.fail = fail == null ? new SubHomeView$30$2(this) : fail;
    }

    public void run() {
        Api.Res r = Api.post(c, path, body);
        act.runOnUiThread(new SubHomeView$30$1(this, r));
    }
}
