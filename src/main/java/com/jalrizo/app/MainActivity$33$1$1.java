/*
 * Saves the number of days chosen through UpdateDialog's "later" option under "skipUpdate" with
 * Store.set, as a string.
 */
package com.jalrizo.app;

class MainActivity$33$1$1 implements UpdateDialog.OnLater {
   final MainActivity$33$1 runner;

   MainActivity$33$1$1(MainActivity$33$1 runner) {
      this.runner = runner;
   }

   public void onLater(int days) {
      Store.set(runner.task.this$0, "skipUpdate", String.valueOf(days));
   }
}
