/*
 * Click listener that dismisses the ChangelogDialog it was built with, whichever view is clicked.
 */
package com.jalrizo.app;

import android.view.View;

class ChangelogDialogDismissListener implements View.OnClickListener {
    final ChangelogDialog dialog;

    ChangelogDialogDismissListener(ChangelogDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View v) { dialog.dismiss(); }
}
