/*
 * Handles a subscription-list response. The first subscription's id becomes MainActivity.from and
 * is passed to access$200; otherwise access$400 runs when access$300 returns true.
 */
package com.jalrizo.app;

import org.json.JSONArray;

class MainActivity$3$1 implements Runnable {
   final MainActivity$3 task;
   final Api.Res res;

   MainActivity$3$1(MainActivity$3 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      JSONArray subs = res.ok && res.data != null ? res.data.optJSONArray("subs") : null;
      if(subs != null && subs.length() > 0) {
         task.this$0.from = subs.optJSONObject(0).optString("id");
         MainActivity.access$200(task.this$0, task.this$0.from);
      } else {
         // A failed response leaves subs null, so from keeps its old value; only a confirmed empty
         // list clears it.
         if(subs != null && subs.length() == 0) {
            task.this$0.from = null;
         }

         if(MainActivity.access$300(task.this$0)) {
            MainActivity.access$400(task.this$0);
         }
      }

   }
}
