/*
 * Click handler that opens the update dialog on the settings dialog's context, with a later
 * callback that does nothing.
 */
package com.jalrizo.app;

import android.view.View;

class SettingsDialog$4 implements View.OnClickListener {
  final SettingsDialog dialog;

  SettingsDialog$4(SettingsDialog dialog) {
      this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    new UpdateDialog(SettingsDialog.getDialogContext(dialog), new SettingsDialog$4$1(this)).show();
  }
}
