/*
 * Shows an UpdateDialog for the given Update.Info, with MainActivity$35$1$1 attached to save a
 * postponement.
 */
package com.jalrizo.app;

class MainActivity$35$1 implements Runnable {
   final MainActivity$35 task;
   final Update.Info info;

   MainActivity$35$1(MainActivity$35 task, Update.Info info) {
      this.task = task;
      this.info = info;
   }

   public void run() {
      // The dialog is skipped when the activity is already finishing.
      if(!task.activity.isFinishing()) {
         (new UpdateDialog(task.activity, info, new MainActivity$35$1$1(this))).show();
      }

   }
}
