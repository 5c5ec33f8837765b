/*
 * Passes the response data to MainActivity.access$500 only when the call succeeded and returned a
 * body; a failed response is ignored without any message.
 */
package com.jalrizo.app;

class MainActivity$4$1 implements Runnable {
   final MainActivity$4 task;
   final Api.Res res;

   MainActivity$4$1(MainActivity$4 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      if(res.ok && res.data != null) {
         MainActivity.access$500(task.this$0, res.data);
      }

   }
}
