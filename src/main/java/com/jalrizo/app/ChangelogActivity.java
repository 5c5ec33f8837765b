/*
 * Shows the changelog as a full-screen page. onCreate builds a top bar and a scrolling card, fills
 * the card at once from Changelog.local(), then calls Update.fetch on a daemon thread. If that
 * returns a non-empty history with no error, the card is redrawn from it. Both sources are
 * flattened into three parallel lists of version, date and notes; render turns them into one block
 * per entry, separated by hairlines.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// 更新日志页（全屏）。先显示本地日志，再拉远端覆盖
public class ChangelogActivity extends BaseActivity {
    private LinearLayout list;
    /**
     * Read and set only on the UI thread, so the remote history is rendered at most once.
     */
    private boolean remoteLoaded = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Ui.CARD);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        root.addView(Ui.topBar(this, "更新日志", new View.OnClickListener() { @Override public void onClick(View v) { finish(); } }));
        root.addView(Ui.hline(this));

        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        // Height 0 with weight 1 makes the scroll view take the space left under the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout body = Ui.column(this); body.setPadding(0, 0, 0, Ui.dp(this, 24));
        Ui.applyNavInset(body, 0, 0, 0, Ui.dp(this, 12));
        scroll.addView(body);

        // 当前版本
        TextView tag = Ui.text(this, "当前版本 v" + Update.currentVersion(this), 12f, Ui.FAINT, false);
        LinearLayout.LayoutParams tagLp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        tagLp.leftMargin = Ui.dp(this, 32); tagLp.topMargin = Ui.dp(this, 16);
        body.addView(tag, tagLp);

        LinearLayout card = Ui.group(this);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        cardLp.topMargin = Ui.dp(this, 10); cardLp.leftMargin = Ui.dp(this, 16); cardLp.rightMargin = Ui.dp(this, 16);
        card.setLayoutParams(cardLp); card.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 6));
        body.addView(card);
        list = Ui.column(this);
        card.addView(list);

        setContentView(root);
        Ui.edgeToEdge(getWindow());
        renderLocal();          // 先本地秒出
        loadRemote();           // 再拉远端覆盖
    }

    private void renderLocal() {
        List<String> versions = new ArrayList<>(), dates = new ArrayList<>();
        List<List<String>> notes = new ArrayList<>();
        for (Changelog.Entry e : Changelog.local()) { versions.add(e.version); dates.add(e.date); notes.add(e.notes); }
        render(versions, dates, notes);
    }

    private void loadRemote() {
        Thread t = new Thread(new Runnable() { @Override public void run() {
            Update.Info info = Update.fetch(ChangelogActivity.this);
            // On a fetch error or an empty history the local list stays on screen.
            if (info.error.length() > 0 || info.history.isEmpty()) return;
            final List<String> versions = new ArrayList<>(), dates = new ArrayList<>();
            final List<List<String>> notes = new ArrayList<>();
            for (Update.Item u : info.history) { versions.add(u.version); dates.add(u.date); notes.add(u.notes); }
            runOnUiThread(new Runnable() { @Override public void run() {
                // If the activity is finishing when the reply arrives, the reply is dropped.
                if (isFinishing() || remoteLoaded) return;
                remoteLoaded = true; render(versions, dates, notes);
            } });
        } });
        // A daemon thread does not keep the process alive if the page closes mid-fetch.
        t.setDaemon(true); t.start();
    }

    private void render(List<String> versions, List<String> dates, List<List<String>> notes) {
        // Clearing first makes the remote render replace the local entries rather than append to
        // them.
        list.removeAllViews();
        for (int i = 0; i < versions.size(); i++) {
            if (i > 0) list.addView(Ui.hairline(this));
            // A missing date, when dates is shorter than versions, becomes empty and block leaves
            // it out; notes must be at least as long as versions.
            list.addView(block(versions.get(i), i < dates.size() ? dates.get(i) : "", notes.get(i), i == 0));
        }
    }

    private View block(String version, String date, List<String> notes, boolean isCurrent) {
        LinearLayout col = Ui.column(this);
        col.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 16));

        LinearLayout head = Ui.row(this);
        TextView v = Ui.text(this, "v" + version, 16f, Ui.INK, true);
        head.addView(v);
        // The badge is chosen by matching the installed version string, so it may land on any
        // entry or on none.
        if (version.equals(Update.currentVersion(this))) {
            TextView badge = Ui.text(this, "当前版本", 9.5f, Color.WHITE, true);
            badge.setBackground(Ui.round(this, Ui.RED, 5));
            badge.setPadding(Ui.dp(this, 5), Ui.dp(this, 1.5f), Ui.dp(this, 5), Ui.dp(this, 1.5f));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); bl.leftMargin = Ui.dp(this, 8);
            head.addView(badge, bl);
        }
        // A zero-width spacer with weight 1 pushes the date to the right edge of the row.
        View sp = new View(this); head.addView(sp, new LinearLayout.LayoutParams(0, 1, 1));
        if (date.length() > 0) head.addView(Ui.text(this, date, 11f, Ui.FAINT, false));
        col.addView(head);

        for (String n : notes) {
            TextView li = Ui.text(this, "· " + n, 12.5f, Ui.SUB, false);
            li.setLineSpacing(Ui.dp(this, 3), 1f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); lp.topMargin = Ui.dp(this, 8); lp.leftMargin = Ui.dp(this, 2);
            col.addView(li, lp);
        }
        return col;
    }
}
