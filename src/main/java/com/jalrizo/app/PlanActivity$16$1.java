/*
 * Applies a fare response to the PlanActivity in outer.this$0: a positive fare and its source are
 * kept via access$2202 and access$2302, access$1700 runs, then render repeats with the activity's
 * last result.
 */
package com.jalrizo.app;

class PlanActivity$16$1 implements Runnable {
    final PlanActivity$16 outer;

    final Api.Res res;

    PlanActivity$16$1(PlanActivity$16 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        if (this.res.ok && this.res.data != null && this.res.data.optDouble("fare", 0.0) > 0.0) {
            PlanActivity.access$2202(this.outer.this$0, this.res.data.optDouble("fare"));
            PlanActivity.access$2302(this.outer.this$0, this.res.data.optString("source", ""));
            PlanActivity.access$1700(this.outer.this$0);
            // Text is shown only for a forced refresh; without force, a bad response leaves
            // everything as it was.
            if (this.outer.val$force) {
                PlanActivity.access$2500(this.outer.this$0, "已刷新：单程 " + PlanActivity.access$2400(PlanActivity.access$2200(this.outer.this$0)) + " 元");
            }
            this.outer.this$0.render(this.outer.this$0.last);
        } else if (this.outer.val$force) {
            PlanActivity.access$2500(this.outer.this$0, "官方接口没响应，保留当前票价");
        }
    }
}
