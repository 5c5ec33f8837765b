/*
 * Handles the "覆盖并订阅" button of the overwrite prompt. A click calls MainActivity.access$3600 with
 * the activity and the outer task's val$body.
 */
package com.jalrizo.app;

import android.content.DialogInterface;

class MainActivity$34$1$1 implements DialogInterface.OnClickListener {
   final MainActivity$34$1 runner;

   MainActivity$34$1$1(MainActivity$34$1 runner) {
      this.runner = runner;
   }

   public void onClick(DialogInterface d, int w) {
      MainActivity.access$3600(runner.task.activity, runner.task.val$body);
   }
}
