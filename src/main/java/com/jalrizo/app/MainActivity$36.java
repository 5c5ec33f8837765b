/*
 * Handles a click on one PlanEngine.Plan. That plan's id becomes selectedPlanId, and the calendar
 * and the result are redrawn without recomputing or saving.
 */
package com.jalrizo.app;

import android.view.View;

class MainActivity$36 implements View.OnClickListener {
   final MainActivity activity;
   /** Subscribe request body that MainActivity$36$1 passes on. */
   org.json.JSONObject val$body;
   final PlanEngine.Plan plan;

   MainActivity$36(MainActivity activity, PlanEngine.Plan plan) {
      this.activity = activity;
      this.plan = plan;
   }

   public void onClick(View v) {
      this.activity.selectedPlanId = this.plan.id;
      this.activity.renderCalendar();
      this.activity.renderResult();
   }
}
