/*
 * Runnable around one Api.Res that, when run, passes its data to MainActivity.access$1500 only if
 * the call succeeded and returned data.
 */
package com.jalrizo.app;

class MainActivity$9$1 implements Runnable {
    final MainActivity$9 outer;

    final Api.Res res;

    MainActivity$9$1(MainActivity$9 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        if (this.res.ok && this.res.data != null) {
            MainActivity.access$1500(this.outer.this$0, this.res.data);
        }
    }
}
