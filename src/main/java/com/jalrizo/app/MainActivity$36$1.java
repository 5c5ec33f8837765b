/*
 * Inspects a subscription-list response before continuing with the request body. If any
 * subscription exists, a dialog names the first one and asks for confirmation before access$3800
 * runs; otherwise access$3800 runs at once. Nothing happens while the activity is finishing.
 */
package com.jalrizo.app;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class MainActivity$36$1 implements Runnable {
   final MainActivity$36 task;
   final Api.Res res;

   MainActivity$36$1(MainActivity$36 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      if(!task.activity.isFinishing()) {
         // Both a failed response and an empty list lead to the direct call of access$3800 without
         // asking.
         JSONArray subs = res.ok && res.data != null?res.data.optJSONArray("subs"):null;
         boolean exists = subs != null && subs.length() > 0;
         if(exists) {
            // Ask before replacing the existing subscription
            JSONObject sub = subs.optJSONObject(0);
            // The message describes only subs[0], whatever the length of the list.
            String msg = "当前已有订阅：" + sub.optString("from") + " ↔ " + sub.optString("to") + "（" + sub.optString("planLabel") + "）。\n订阅新方案会覆盖原来的订阅，确定继续？";
            (new AlertDialog.Builder(task.activity)).setTitle("已存在订阅").setMessage(msg).setNegativeButton("再想想", null).setPositiveButton("覆盖并订阅", new MainActivity$36$1$1(this)).show();
         } else {
            MainActivity.access$3800(task.activity, task.val$body);
         }

      }
   }
}
