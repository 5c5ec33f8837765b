/*
 * Handles a subscription-list response. A non-empty list stores the first id via access$702, sets
 * "hasSub" to "1" and passes the id to access$1200. Otherwise the code calls either access$1300 or
 * access$1400, depending on state.
 */
package com.jalrizo.app;

import org.json.JSONArray;

class MainActivity$8$1 implements Runnable {
   final MainActivity$8 task;
   final Api.Res res;

   MainActivity$8$1(MainActivity$8 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      JSONArray subs = res.ok && res.data != null?res.data.optJSONArray("subs"):null;
      if(subs != null && subs.length() > 0) {
         MainActivity.access$702(task.this$0, subs.optJSONObject(0).optString("id"));
         Store.set(task.this$0, "hasSub", "1");
         MainActivity.access$1200(task.this$0, MainActivity.access$700(task.this$0));
      } else {
         // A null subs from a failed response keeps the old id and flag; only a confirmed empty
         // list clears them.
         if(subs != null && subs.length() == 0) {
            MainActivity.access$702(task.this$0, null);
            Store.set(task.this$0, "hasSub", "0");
         }

         // access$1300 is chosen first whenever access$800 is true. Only otherwise, when
         // access$1000 returns 1, access$1400 is called with true exactly when Api.loggedIn() is
         // false.
         if(MainActivity.access$800(task.this$0)) {
            MainActivity.access$1300(task.this$0);
         } else if(MainActivity.access$1000(task.this$0) == 1) {
            MainActivity.access$1400(task.this$0, !Api.loggedIn());
         }
      }

   }
}
