/*
 * Ends a calculation request: busy is cleared and the access$200 container emptied before either
 * outcome, then the data is stored and drawn through access$402 and access$500, or an error view
 * from access$300 is added.
 */
package com.jalrizo.app;

class PlanActivity$4$1 implements Runnable {
    final PlanActivity$4 outer;

    final Api.Res res;

    PlanActivity$4$1(PlanActivity$4 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        this.outer.this$0.busy = false;
        PlanActivity.access$200(this.outer.this$0).removeAllViews();
        if (this.res.ok && this.res.data != null) {
            PlanActivity.access$402(this.outer.this$0, this.res.data);
            PlanActivity.access$500(this.outer.this$0, this.res.data);
            return;
        }
        PlanActivity.access$200(this.outer.this$0).addView(PlanActivity.access$300(this.outer.this$0, this.res.error.isEmpty() ? "计算失败" : this.res.error));
    }
}
