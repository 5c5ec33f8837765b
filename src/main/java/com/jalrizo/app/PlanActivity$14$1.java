/*
 * Handles a station-list response: each object's name is collected into the list reached through
 * access$2000, then fetchFare runs with outer.val$isFrom; an empty list or failed call reports
 * through access$1900 instead.
 */
package com.jalrizo.app;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

class PlanActivity$14$1 implements Runnable {
    final PlanActivity$14 outer;

    final Api.Res res;

    PlanActivity$14$1(PlanActivity$14 outer, final Api.Res res) {
        this.outer = outer;
        this.res = res;
    }

    public void run() {
        if (this.res.ok && this.res.data != null) {
            JSONArray al = this.res.data.optJSONArray("stations");
            if (al == null || al.length() == 0) {
                PlanActivity.access$1900(this.outer.this$0, "站点数据为空");
                return;
            }
            // The list is replaced only after the empty check, so a failed or empty response keeps
            // the earlier names.
            PlanActivity.access$2002(new ArrayList());
            for (int i = 0; i < al.length(); i++) {
                JSONObject o = al.optJSONObject(i);
                if (o != null) {
                    PlanActivity.access$2000().add(o.optString("name"));
                }
            }
            this.outer.this$0.fetchFare(this.outer.val$isFrom);
            return;
        }
        PlanActivity.access$1900(this.outer.this$0, "站点加载失败");
    }
}
