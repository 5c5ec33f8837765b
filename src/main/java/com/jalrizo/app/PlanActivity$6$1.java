/*
 * Completes a subscribe request: the captured button is re-enabled first; success marks it
 * subscribed and stores hasSub as "1", failure restores its label.
 */
package com.jalrizo.app;

import android.widget.Toast;

class PlanActivity$6$1 implements Runnable {
    final PlanActivity$6 outer;

    final Api.Res res;

    PlanActivity$6$1(PlanActivity$6 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        this.outer.val$btn.setEnabled(true);
        if (this.res.ok) {
            this.outer.val$btn.setText("已订阅 ✓");
            Store.set(this.outer.this$0, "hasSub", "1");
            return;
        }
        this.outer.val$btn.setText("订阅这份持续计划");
        // An empty error falls back to 订阅失败.
        Toast.makeText(this.outer.this$0, this.res.error.isEmpty() ? "订阅失败" : this.res.error, Toast.LENGTH_SHORT).show();
    }
}
