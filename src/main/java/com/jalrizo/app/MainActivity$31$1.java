/*
 * Applies a fare-lookup response only if the captured val$f0 and val$t0 still equal the activity's
 * from and to. A positive fare sets the fare field, the source tag goes to access$3202 and the
 * route text to access$3302, and then exitHome and access$1800 run. A failed response passes its
 * error to access$3402 and calls access$3500.
 */
package com.jalrizo.app;

import android.util.Log;

import org.json.JSONObject;

class MainActivity$31$1 implements Runnable {
   final MainActivity$31 task;
   final Api.Res res;

   MainActivity$31$1(MainActivity$31 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      // Ignore the answer if the selected route changed meanwhile
      if(task.val$f0.equals(task.this$0.from) && task.val$t0.equals(task.this$0.to)) {
         if(res.ok && res.data != null) {
            int fare = res.data.optInt("fare", 0);
            // When the fare is missing or 0, the successful response is ignored completely.
            if(fare > 0) {
               task.this$0.fare = fare;
               // The source is reduced to one of two tags: "official" when it begins with that
               // word, otherwise "local".
               MainActivity.access$3202(task.this$0, res.data.optString("source", "").startsWith("official")?"official":"local");
               JSONObject r = res.data.optJSONObject("route");
               if(r != null) {
                  String pathDesc = r.optString("pathDesc", "");
                  int tm = r.optInt("timeMinutes", 0);
                  // Example: pathDesc "X→Y" and timeMinutes 40 produce "X→Y（约 40 分钟）"; with no
                  // route object the text is "".
                  MainActivity.access$3302(task.this$0, pathDesc + (tm > 0?"（约 " + tm + " 分钟）":""));
               } else {
                  MainActivity.access$3302(task.this$0, "");
               }

               task.this$0.exitHome();
               MainActivity.access$1800(task.this$0);
            }
         } else {
            Log.w("MetroApi", "官方票价查询失败: " + res.error);
            MainActivity.access$3402(task.this$0, res.error);
            MainActivity.access$3500(task.this$0);
         }

      }
   }
}
