/*
 * Click listener that dismisses its ChangelogDialog, with the same behaviour as
 * ChangelogDialogDismissListener.
 */
package com.jalrizo.app;

import android.view.View;

class ChangelogDialogDismissListener2 implements View.OnClickListener {
    final ChangelogDialog dialog;

    ChangelogDialogDismissListener2(ChangelogDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) { dialog.dismiss(); }
}
