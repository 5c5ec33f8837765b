/*
 * Dialog button handler for logout; the button index is ignored. The token is emptied on the UI
 * thread before the server call starts, so it is cleared locally even when that background request
 * fails or never finishes; the request carries the old token so the server ends that session.
 */
package com.jalrizo.app;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import org.json.JSONObject;

// 退出登录确认：清 token，后台通知服务端，提示并回调
final class ProfileLogoutListener implements DialogInterface.OnClickListener {
    final Context context; final ProfileView.Cb callback;

    ProfileLogoutListener(Context context, ProfileView.Cb callback) { this.context = context; this.callback = callback; }

    @Override public void onClick(DialogInterface d, int i) {
        final String old = Api.token();
        Api.setToken(context, "");
        new Thread(new Runnable() { public void run() {
            try { Api.call(context, "POST", "/api/auth/logout", new JSONObject(), old); } catch (Throwable ignored) {}
        }}).start();
        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show();
        if (callback != null) callback.onAuthChanged();
    }
}
