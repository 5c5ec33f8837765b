/*
 * Applies a fare-lookup response only while the captured val$f0 and val$t0 still equal the
 * activity's from and to. A positive fare sets the fare field, the source tag is written through
 * access$3402 and the route text through access$3502, and then access$1900 and access$2000 run. On
 * failure the error goes to access$3602 and access$3700 is called.
 */
package com.jalrizo.app;

import android.util.Log;

import org.json.JSONObject;

class MainActivity$33$1 implements Runnable {
   final MainActivity$33 task;
   final Api.Res res;

   MainActivity$33$1(MainActivity$33 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      // Ignore the answer if the selected route changed meanwhile
      if(task.val$f0.equals(task.this$0.from) && task.val$t0.equals(task.this$0.to)) {
         if(res.ok && res.data != null) {
            int fare = res.data.optInt("fare", 0);
            // A successful response with a missing or zero fare is discarded without storing
            // anything.
            if(fare > 0) {
               task.this$0.fare = fare;
               // Sources that begin with "official" are tagged "official"; every other source,
               // including an absent one, is tagged "local".
               MainActivity.access$3402(task.this$0, res.data.optString("source", "").startsWith("official")?"official":"local");
               JSONObject r = res.data.optJSONObject("route");
               if(r != null) {
                  String pathDesc = r.optString("pathDesc", "");
                  int tm = r.optInt("timeMinutes", 0);
                  // Example: timeMinutes 30 turns pathDesc "P→Q" into "P→Q（约 30 分钟）"; a missing
                  // route object gives "".
                  MainActivity.access$3502(task.this$0, pathDesc + (tm > 0?"（约 " + tm + " 分钟）":""));
               } else {
                  MainActivity.access$3502(task.this$0, "");
               }

               MainActivity.access$1900(task.this$0);
               MainActivity.access$2000(task.this$0);
            }
         } else {
            Log.w("MetroApi", "官方票价查询失败: " + res.error);
            MainActivity.access$3602(task.this$0, res.error);
            MainActivity.access$3700(task.this$0);
         }

      }
   }
}
