/*
 * Applies a fare-lookup response, provided the captured val$f0 and val$t0 still equal what
 * MainActivity.access$500 and access$600 return. A positive fare is stored with its source tag and
 * a route text, and then maybeEnterHome and access$900 run. A failed response stores the error
 * through access$2702 and calls renderAll.
 */
package com.jalrizo.app;

import android.util.Log;

import org.json.JSONObject;

class MainActivity$28$1 implements Runnable {
   final MainActivity$28 task;
   final Api.Res res;

   MainActivity$28$1(MainActivity$28 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      // Ignore the answer if the selected route changed meanwhile
      if(task.val$f0.equals(MainActivity.access$500(task.this$0)) && task.val$t0.equals(MainActivity.access$600(task.this$0))) {
         if(res.ok && res.data != null) {
            int fare = res.data.optInt("fare", 0);
            // A successful response whose fare is missing or 0 (the optInt default) is dropped
            // silently, with nothing stored and nothing redrawn.
            if(fare > 0) {
               MainActivity.access$2402(task.this$0, fare);
               // Any source starting with "official" becomes "official"; any other value,
               // including a missing one, becomes "local".
               MainActivity.access$2502(task.this$0, res.data.optString("source", "").startsWith("official")?"official":"local");
               JSONObject r = res.data.optJSONObject("route");
               if(r != null) {
                  String pathDesc = r.optString("pathDesc", "");
                  int tm = r.optInt("timeMinutes", 0);
                  // Example: pathDesc "A→B" with timeMinutes 25 gives "A→B（约 25 分钟）", while
                  // timeMinutes 0 leaves just "A→B".
                  MainActivity.access$2602(task.this$0, pathDesc + (tm > 0?"（约 " + tm + " 分钟）":""));
               } else {
                  MainActivity.access$2602(task.this$0, "");
               }

               task.this$0.maybeEnterHome();
               MainActivity.access$900(task.this$0);
            }
         } else {
            Log.w("MetroApi", "官方票价查询失败: " + res.error);
            MainActivity.access$2702(task.this$0, res.error);
            task.this$0.renderAll();
         }

      }
   }
}
