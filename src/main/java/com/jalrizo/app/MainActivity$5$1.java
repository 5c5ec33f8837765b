/*
 * Copies the user's email, nickname and avatar into Store and the avatar image into AvatarStore.
 * It then calls access$1000 only when access$900 returns 2.
 */
package com.jalrizo.app;

import org.json.JSONObject;

class MainActivity$5$1 implements Runnable {
   final MainActivity$5 task;
   final JSONObject user;

   MainActivity$5$1(MainActivity$5 task, JSONObject user) {
      this.task = task;
      this.user = user;
   }

   public void run() {
      Store.set(task.this$0, "email", user.optString("email", ""));
      Store.set(task.this$0, "nickname", user.optString("nickname", ""));
      // A missing avatar falls back to "a1"; the other missing fields are stored as empty strings.
      Store.set(task.this$0, "avatar", user.optString("avatar", "a1"));
      AvatarStore.set(task.this$0, user.optString("avatarImage", ""));
      int loginState = MainActivity.access$900(task.this$0);
      if(loginState == 2) {
         MainActivity.access$1000(task.this$0);
      }

   }
}
