/*
 * Click handler that passes its settings dialog to the static refresh helper on each tap.
 */
package com.jalrizo.app;

import android.view.View;

class SettingsDialog$2 implements View.OnClickListener {
  final SettingsDialog dialog;

  SettingsDialog$2(SettingsDialog dialog) {
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    SettingsDialog.refresh(dialog);
  }
}
