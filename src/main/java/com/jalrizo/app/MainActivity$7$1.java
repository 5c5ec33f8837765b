/*
 * Saves the user's email, nickname and avatar with Store and the avatar image with AvatarStore. It
 * calls access$1100 when access$1000 returns 2. Afterwards, if access$1000 returns 1, access$800
 * is true and access$700 is not null, that access$700 value is passed to access$1200.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$7$1 implements Runnable {
   final MainActivity$7 task;
   final JSONObject user;

   MainActivity$7$1(MainActivity$7 task, JSONObject user) {
      this.task = task;
      this.user = user;
   }

   public void run() {
      Store.set(task.this$0, "email", user.optString("email", ""));
      Store.set(task.this$0, "nickname", user.optString("nickname", ""));
      Store.set(task.this$0, "avatar", user.optString("avatar", "a1"));
      AvatarStore.set(task.this$0, user.optString("avatarImage", ""));
      int loginState = MainActivity.access$1000(task.this$0);
      if(loginState == 2) {
         MainActivity.access$1100(task.this$0);
      }

      // access$1000 is called again instead of reusing loginState, so the value tested here is the
      // one read after access$1100 may have run.
      if(MainActivity.access$1000(task.this$0) == 1 && MainActivity.access$800(task.this$0) && MainActivity.access$700(task.this$0) != null) {
         MainActivity.access$1200(task.this$0, MainActivity.access$700(task.this$0));
      }

   }
}
