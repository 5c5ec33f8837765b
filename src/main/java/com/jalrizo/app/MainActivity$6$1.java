/*
 * Handles a subscription-list response. A non-empty list stores the first id via access$602, sets
 * "hasSub" to "1" and passes that id to access$1100. With no subscription found, rebuildProfile
 * runs when access$800 is true.
 */
package com.jalrizo.app;

import org.json.JSONArray;

class MainActivity$6$1 implements Runnable {
   final MainActivity$6 task;
   final Api.Res res;

   MainActivity$6$1(MainActivity$6 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      JSONArray subs = res.ok && res.data != null?res.data.optJSONArray("subs"):null;
      if(subs != null && subs.length() > 0) {
         MainActivity.access$602(task.this$0, subs.optJSONObject(0).optString("id"));
         Store.set(task.this$0, "hasSub", "1");
         MainActivity.access$1100(task.this$0, MainActivity.access$600(task.this$0));
      } else {
         // A failed response leaves subs null, so the stored id and "hasSub" keep their previous
         // values; only an empty list resets them to null and "0".
         if(subs != null && subs.length() == 0) {
            MainActivity.access$602(task.this$0, null);
            Store.set(task.this$0, "hasSub", "0");
         }

         if(MainActivity.access$800(task.this$0)) {
            task.this$0.rebuildProfile();
         }
      }

   }
}
