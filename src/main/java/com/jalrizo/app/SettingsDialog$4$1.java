/*
 * Callback for the update dialog's later choice; it ignores the day count.
 */
package com.jalrizo.app;

class SettingsDialog$4$1 implements UpdateDialog.OnLater {
final SettingsDialog$4 parent;

SettingsDialog$4$1(SettingsDialog$4 parent) {
    this.parent = parent;
}

@Override
public void onLater(int days) {}
}
