/*
 * Blocks on Update.fetch using the dialog's context, so it belongs on a background thread. On an
 * error or an empty history it quietly gives up; otherwise it copies each item into parallel
 * version, date and notes lists.
 */
package com.jalrizo.app;

import java.util.ArrayList;
import java.util.List;

// 拉取远端更新日志，成功后交给弹窗渲染
class ChangelogDialogLoader implements Runnable {
    final ChangelogDialog dialog;

    ChangelogDialogLoader(ChangelogDialog dialog) {
        this.dialog = dialog;
    }

    public void run() {
            Update.Info info = Update.fetch(dialog.getContext());
            if (info.error.length() > 0 || info.history.isEmpty()) return;
            final List<String> versions = new ArrayList<>(), dates = new ArrayList<>();
            final List<List<String>> notes = new ArrayList<>();
            for (Update.Item u : info.history) { versions.add(u.version); dates.add(u.date); notes.add(u.notes); }
            // The lists are wrapped in a ChangelogDialogRender and posted through runOnUiThread of
            // the dialog's activity.
            ChangelogDialog.activityOf(dialog).runOnUiThread(new ChangelogDialogRender(this, versions, dates, notes));
        }
}
