/*
 * Toggles sign-in: if logged in, clears the token and stored email, resets both labels and
 * notifies the save listener; otherwise opens the auth dialog.
 */
package com.jalrizo.app;

import android.view.View;

class SettingsDialog$3 implements View.OnClickListener {
  final SettingsDialog dialog;

  SettingsDialog$3(SettingsDialog dialog) {
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (Api.loggedIn()) {
      Api.setToken(dialog.getContext(), "");
      Store.remove(dialog.getContext(), "email");
      SettingsDialog.getEmailView(dialog).setText("未登录");
      SettingsDialog.getAuthButton(dialog).setText("登录 / 注册");
      if (SettingsDialog.getSaveListener(dialog) != null) SettingsDialog.getSaveListener(dialog).onSaved();
    } else {
      // Its callback updates this dialog after sign-in.
      new AuthDialog(SettingsDialog.getDialogContext(dialog), "", new SettingsDialog$3$1(this)).show();
    }
  }
}
