/*
 * Runs on the UI thread with the lists built by ChangelogDialogLoader. If the loader's dialog is
 * no longer showing it does nothing; otherwise it passes the three lists to
 * ChangelogDialog.render.
 */
package com.jalrizo.app;

import java.util.List;

class ChangelogDialogRender implements Runnable {
    final ChangelogDialogLoader loader;
    final List versions;
    final List dates;
    final List notes;

    ChangelogDialogRender(ChangelogDialogLoader loader, List versions, List dates, List notes) {
        this.loader = loader;
        this.versions = versions;
        this.dates = dates;
        this.notes = notes;
    }

    public void run() {
                if (!loader.dialog.isShowing()) return;
                ChangelogDialog.render(loader.dialog, versions, dates, notes);
            }
}
