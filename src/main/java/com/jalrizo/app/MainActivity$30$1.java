/*
 * Applies a fare-lookup response, but only while the captured val$f0 and val$t0 still match the
 * activity's from and to fields. A positive fare is written to the fare field, its source tag goes
 * to access$3202 and the route text to access$3302, and then exitHome and access$1800 run. On
 * failure the error goes to access$3402 and access$3500 is called.
 */
package com.jalrizo.app;

import android.util.Log;

import org.json.JSONObject;

class MainActivity$30$1 implements Runnable {
   final MainActivity$30 task;
   final Api.Res res;

   MainActivity$30$1(MainActivity$30 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      // Ignore the answer if the selected route changed meanwhile
      if(task.val$f0.equals(task.this$0.from) && task.val$t0.equals(task.this$0.to)) {
         if(res.ok && res.data != null) {
            int fare = res.data.optInt("fare", 0);
            // A fare of 0 or a missing fare on a successful response changes nothing and triggers
            // no redraw.
            if(fare > 0) {
               task.this$0.fare = fare;
               // Only a source beginning with "official" keeps that tag; every other value,
               // including an empty one, is stored as "local".
               MainActivity.access$3202(task.this$0, res.data.optString("source", "").startsWith("official")?"official":"local");
               JSONObject r = res.data.optJSONObject("route");
               if(r != null) {
                  String pathDesc = r.optString("pathDesc", "");
                  int tm = r.optInt("timeMinutes", 0);
                  // Example: timeMinutes 12 appends "（约 12 分钟）" to pathDesc, while 0 or a missing
                  // value appends nothing.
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
