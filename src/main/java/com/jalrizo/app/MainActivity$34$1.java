/*
 * Checks a subscription-list response before going on with the request body. If at least one
 * subscription exists, a dialog shows it and asks for confirmation, and only the positive button
 * calls access$3600. With no subscription, access$3600 is called at once. Nothing happens if the
 * activity is finishing.
 */
package com.jalrizo.app;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

class MainActivity$34$1 implements Runnable {
   final MainActivity$34 task;
   final Api.Res res;

   MainActivity$34$1(MainActivity$34 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      if(!task.activity.isFinishing()) {
         // A failed response counts as having no subscription, so it goes straight to access$3600
         // without a prompt.
         JSONArray subs = res.ok && res.data != null?res.data.optJSONArray("subs"):null;
         boolean exists = subs != null && subs.length() > 0;
         if(exists) {
            // Ask before replacing the existing subscription
            JSONObject sub = subs.optJSONObject(0);
            // Only the first entry's from, to and planLabel are shown, even when the list holds
            // several.
            String msg = "当前已有订阅：" + sub.optString("from") + " ↔ " + sub.optString("to") + "（" + sub.optString("planLabel") + "）。\n订阅新方案会覆盖原来的订阅，确定继续？";
            (new AlertDialog.Builder(task.activity)).setTitle("已存在订阅").setMessage(msg).setNegativeButton("再想想", null).setPositiveButton("覆盖并订阅", new MainActivity$34$1$1(this)).show();
         } else {
            MainActivity.access$3600(task.activity, task.val$body);
         }

      }
   }
}
