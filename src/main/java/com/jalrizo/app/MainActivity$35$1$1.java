/*
 * Stores the number of days picked through UpdateDialog's "later" option under "skipUpdate" via
 * Store.set.
 */
package com.jalrizo.app;

class MainActivity$35$1$1 implements UpdateDialog.OnLater {
   final MainActivity$35$1 runner;

   MainActivity$35$1$1(MainActivity$35$1 runner) {
      this.runner = runner;
   }

   public void onLater(int days) {
      Store.set(runner.task.activity, "skipUpdate", String.valueOf(days));
   }
}
