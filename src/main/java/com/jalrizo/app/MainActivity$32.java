/*
 * Clears all recorded rides and resets the selected plan to "best". It then recomputes, saves and
 * redraws the whole activity.
 */
package com.jalrizo.app;

class MainActivity$32 implements Runnable {
   final MainActivity activity;

   MainActivity$32(MainActivity activity) {
      this.activity = activity;
   }

   public void run() {
      this.activity.rides.clear();
      this.activity.selectedPlanId = "best";
      this.activity.recompute();
      this.activity.save();
      this.activity.renderAll();
   }
}
