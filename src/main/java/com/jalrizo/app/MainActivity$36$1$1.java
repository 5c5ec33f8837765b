/*
 * Handles the overwrite confirmation button. A click calls MainActivity.access$3800 with the
 * activity and the outer task's val$body.
 */
package com.jalrizo.app;

import android.content.DialogInterface;

class MainActivity$36$1$1 implements DialogInterface.OnClickListener {
   final MainActivity$36$1 runner;

   MainActivity$36$1$1(MainActivity$36$1 runner) {
      this.runner = runner;
   }

   public void onClick(DialogInterface d, int w) {
      MainActivity.access$3800(runner.task.activity, runner.task.val$body);
   }
}
