/*
 * Records a postponement chosen in UpdateDialog by saving the number of days, as text, under the
 * "skipUpdate" key with Store.set.
 */
package com.jalrizo.app;

class MainActivity$32$1$1 implements UpdateDialog.OnLater {
   final MainActivity$32$1 runner;

   MainActivity$32$1$1(MainActivity$32$1 runner) {
      this.runner = runner;
   }

   public void onLater(int days) {
      Store.set(runner.task.activity, "skipUpdate", String.valueOf(days));
   }
}
