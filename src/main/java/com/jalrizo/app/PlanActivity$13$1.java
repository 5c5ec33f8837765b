/*
 * Applies a fare response to the PlanActivity in outer.this$0: a positive fare and its source are
 * stored through access$1802 and access$1902, access$1300 runs, and the object from access$400
 * goes to access$500.
 */
package com.jalrizo.app;

class PlanActivity$13$1 implements Runnable {
    final PlanActivity$13 outer;

    final Api.Res res;

    PlanActivity$13$1(PlanActivity$13 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        if (this.res.ok && this.res.data != null && this.res.data.optDouble("fare", 0.0) > 0.0) {
            PlanActivity.access$1802(this.outer.this$0, this.res.data.optDouble("fare"));
            PlanActivity.access$1902(this.outer.this$0, this.res.data.optString("source", ""));
            PlanActivity.access$1300(this.outer.this$0);
            // Status text appears only when outer.val$force is set; otherwise a bad response
            // changes nothing.
            if (this.outer.val$force) {
                PlanActivity.access$2100(this.outer.this$0, "已刷新：单程 " + PlanActivity.access$2000(PlanActivity.access$1800(this.outer.this$0)) + " 元");
            }
            PlanActivity.access$500(this.outer.this$0, PlanActivity.access$400(this.outer.this$0));
        } else if (this.outer.val$force) {
            PlanActivity.access$2100(this.outer.this$0, "官方接口没响应，保留当前票价");
        }
    }
}
