/*
 * Applies a fare response to the PlanActivity in outer.this$0: a positive fare and its source are
 * stored via access$2202 and access$2302, access$1700 runs, and render is called again with its
 * last result.
 */
package com.jalrizo.app;

class PlanActivity$15$1 implements Runnable {
    final PlanActivity$15 outer;

    final Api.Res res;

    PlanActivity$15$1(PlanActivity$15 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        if (this.res.ok && this.res.data != null && this.res.data.optDouble("fare", 0.0) > 0.0) {
            PlanActivity.access$2202(this.outer.this$0, this.res.data.optDouble("fare"));
            PlanActivity.access$2302(this.outer.this$0, this.res.data.optString("source", ""));
            PlanActivity.access$1700(this.outer.this$0);
            // Messages show only when outer.val$force is set; a bad response otherwise changes
            // nothing.
            if (this.outer.val$force) {
                PlanActivity.access$2500(this.outer.this$0, "已刷新：单程 " + PlanActivity.access$2400(PlanActivity.access$2200(this.outer.this$0)) + " 元");
            }
            this.outer.this$0.render(this.outer.this$0.last);
        } else if (this.outer.val$force) {
            PlanActivity.access$2500(this.outer.this$0, "官方接口没响应，保留当前票价");
        }
    }
}
