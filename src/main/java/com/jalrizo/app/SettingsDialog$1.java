/*
 * Click handler that closes the settings dialog it holds whenever its view is tapped.
 */
package com.jalrizo.app;

import android.view.View;

class SettingsDialog$1 implements View.OnClickListener {
  final SettingsDialog dialog;

  SettingsDialog$1(SettingsDialog dialog) {
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
}
