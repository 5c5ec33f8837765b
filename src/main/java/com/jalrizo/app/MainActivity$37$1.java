/*
 * Handles the subscribe response. It first restores the button returned by access$3900. On success
 * it shows a message through access$1600, records the new subscription's id and the hasSub flag,
 * and passes the data to access$1500. On failure it shows the server error, or "订阅失败" when the
 * error is empty.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$37$1 implements Runnable {
   final MainActivity$37 task;
   final Api.Res res;

   MainActivity$37$1(MainActivity$37 task, Api.Res res) {
      this.task = task;
      this.res = res;
   }

   public void run() {
      // The button is re-enabled before the result is checked, so it works again after both
      // success and failure.
      if(MainActivity.access$3900(task.this$0) != null) {
         MainActivity.access$3900(task.this$0).setEnabled(true);
         MainActivity.access$3900(task.this$0).setText("订阅该方案");
      }

      if(res.ok && res.data != null) {
         boolean mailSent = res.data.optBoolean("mailSent", false);
         MainActivity.access$1600(task.this$0, mailSent?"订阅成功，方案详情已发送至邮箱":"订阅成功");
         JSONObject sub = res.data.optJSONObject("sub");
         // The id and the "hasSub" flag are only written when a sub object is present; a success
         // without it still shows the message and calls access$1500.
         if(sub != null) {
            MainActivity.access$702(task.this$0, sub.optString("id"));
            Store.set(task.this$0, "hasSub", "1");
         }

         MainActivity.access$1500(task.this$0, res.data);
      } else {
         MainActivity.access$1600(task.this$0, res.error.length() > 0?res.error:"订阅失败");
      }

   }
}
