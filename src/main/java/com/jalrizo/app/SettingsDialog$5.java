/*
 * Click handler that opens a new changelog dialog on the settings dialog's context on each tap.
 */
package com.jalrizo.app;

import android.view.View;

class SettingsDialog$5 implements View.OnClickListener {
  final SettingsDialog dialog;

  SettingsDialog$5(SettingsDialog dialog) {
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    new ChangelogDialog(SettingsDialog.getDialogContext(dialog)).show();
  }
}
