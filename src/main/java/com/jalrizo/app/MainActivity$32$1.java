/*
 * Shows an UpdateDialog for the given Update.Info and attaches MainActivity$32$1$1, so a "later"
 * choice is saved.
 */
package com.jalrizo.app;

class MainActivity$32$1 implements Runnable {
   final MainActivity$32 task;
   final Update.Info info;

   MainActivity$32$1(MainActivity$32 task, Update.Info info) {
      this.task = task;
      this.info = info;
   }

   public void run() {
      // The dialog is not attached to an activity that is already finishing.
      if(!task.activity.isFinishing()) {
         (new UpdateDialog(task.activity, info, new MainActivity$32$1$1(this))).show();
      }

   }
}
