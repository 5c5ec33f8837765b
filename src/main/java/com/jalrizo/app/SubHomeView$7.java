/*
 * Posts one request for the dashboard on the calling (worker) thread; SubHomeView$7$1 runs ok, or shows the error and runs fail, on the UI thread.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$7 implements Runnable {
    final android.app.Activity act;
    final android.content.Context c;
    final String path;
    final JSONObject body;
    final Runnable ok;
    final Runnable fail;

    SubHomeView$7(android.app.Activity act, android.content.Context c, String path, JSONObject body, Runnable ok, Runnable fail) {
        this.act = act;
        this.c = c;
        this.path = path;
        this.body = body;
        this.ok = ok;
        this.fail = fail;
    }

    public void run() {
        Api.Res r = Api.post(c, path, body);
        act.runOnUiThread(new SubHomeView$7$1(this, r));
    }
}
