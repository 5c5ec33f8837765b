/*
 * Sign-in callback that writes the signed-in email into the email view and relabels the auth
 * button as log out.
 */
package com.jalrizo.app;

class SettingsDialog$3$1 implements AuthDialog.OnDone {
final SettingsDialog$3 parent;

SettingsDialog$3$1(SettingsDialog$3 parent) {
    this.parent = parent;
}

@Override
public void onAuth(String email) {
  SettingsDialog.getEmailView(parent.dialog).setText(email);
  SettingsDialog.getAuthButton(parent.dialog).setText("退出登录");
  // The save listener may be absent, so it is null-checked.
  if (SettingsDialog.getSaveListener(parent.dialog) != null) {
    SettingsDialog.getSaveListener(parent.dialog).onSaved();
  }
}
}
