/*
 * Handles a click on one date key. It advances that date's ride count with nextCount and stores
 * the result, or removes the date when the result is 0. It then resets the plan to "best",
 * recomputes, saves and redraws the calendar and the result.
 */
package com.jalrizo.app;

import android.view.View;

class MainActivity$34 implements View.OnClickListener {
   final MainActivity activity;
   /** Subscribe request body that MainActivity$34$1 passes on. */
   org.json.JSONObject val$body;
   final String date;

   MainActivity$34(MainActivity activity, String date) {
      this.activity = activity;
      this.date = date;
   }

   public void onClick(View v) {
      // A date with no entry in rides counts as 0 rides.
      int current = this.activity.rides.containsKey(this.date)?this.activity.rides.get(this.date):0;
      int next = this.activity.nextCount(current);
      // Removing the key on 0 means rides only ever holds dates with a non-zero count.
      if(next == 0) {
         this.activity.rides.remove(this.date);
      } else {
         this.activity.rides.put(this.date, next);
      }

      this.activity.selectedPlanId = "best";
      this.activity.recompute();
      this.activity.save();
      this.activity.renderCalendar();
      this.activity.renderResult();
   }
}
