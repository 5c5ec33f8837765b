/*
 * Reselects the "best" plan and redraws the calendar and the result. It neither recomputes nor
 * saves, because the rides are not changed here.
 */
package com.jalrizo.app;

import android.view.View;

class MainActivity$35 implements View.OnClickListener {
   final MainActivity activity;

   MainActivity$35(MainActivity activity) {
      this.activity = activity;
   }

   public void onClick(View v) {
      this.activity.selectedPlanId = "best";
      this.activity.renderCalendar();
      this.activity.renderResult();
   }
}
