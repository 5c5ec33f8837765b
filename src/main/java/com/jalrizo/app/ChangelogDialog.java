/*
 * Changelog as a bottom sheet: shows Changelog.local() at once, then ChangelogDialogLoader fetches
 * the remote history and ChangelogDialogRender redraws the list from it.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** 更新日志弹窗。 */
public class ChangelogDialog extends SheetDialog {
    /**
     * The list field is created in onCreate, so render may run only after the dialog has been
     * shown.
     */
    private LinearLayout list;

    public ChangelogDialog(Context c) {
        super(c, android.R.style.Theme_Material_Light_NoActionBar);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Context ctx = getContext();
        LinearLayout box = Ui.column(ctx);
        box.setBackground(Ui.roundTop(ctx, Ui.CARD, 22));
        LinearLayout head = Ui.row(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Ui.text(ctx, "更新日志", 17, Ui.INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(ctx, "✕", 16, Ui.SUB, false);
        x.setOnClickListener(new ChangelogDialogDismissListener(this));
        head.addView(x);
        box.addView(head);
        ScrollView sv = new ScrollView(ctx);
        list = Ui.column(ctx);
        sv.addView(list);
        // The history scrolls inside a fixed 360dp box, so a long log cannot push the button off
        // the sheet.
        box.addView(sv, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 360)));
        TextView ok = Forms.primary(ctx, "知道了");
        ok.setOnClickListener(new ChangelogDialogDismissListener2(this));
        box.addView(ok, new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 46)));
        FrameLayout root = new FrameLayout(ctx);
        // The card is pinned to the bottom of a full-window frame, which makes it appear as a
        // bottom sheet.
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        registerSheet(box);
        Ui.sheetWindow(getWindow(), box, Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 18));

        // These three parallel lists are indexed alike. They match the shape the loader passes to
        // render, so one render method serves both local and remote data.
        List<String> versions = new ArrayList<>(), dates = new ArrayList<>();
        List<List<String>> notes = new ArrayList<>();
        for (Changelog.Entry e : Changelog.local()) { versions.add(e.version); dates.add(e.date); notes.add(e.notes); }
        // The local history is drawn before the thread starts, so the list is never empty while
        // the fetch runs.
        render(versions, dates, notes);
        Thread t = new Thread(new ChangelogDialogLoader(this));
        // As a daemon, the fetch thread does not keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    /** 加载线程回 UI 线程用：弹窗所在的 Activity。 */
    static Activity activityOf(ChangelogDialog d) { return (Activity) d.getContext(); }

    /**
     * This static bridge lets other classes in the package reach the private render method.
     */
    static void render(ChangelogDialog d, List versions, List dates, List notes) { d.render(versions, dates, notes); }

    private void render(List versions, List dates, List notes) {
        Context ctx = getContext();
        // The list is cleared first, so a second call replaces the rows instead of appending to
        // them.
        list.removeAllViews();
        for (int i = 0; i < versions.size(); i++) {
            // A separator goes between entries, never above the first one.
            if (i > 0) list.addView(Ui.hairline(ctx));
            // A dates list shorter than versions leaves the date blank. The notes list, however,
            // needs a List element at every version index.
            String date = i < dates.size() ? String.valueOf(dates.get(i)) : "";
            list.addView(Ui.text(ctx, "v" + versions.get(i) + "  " + date, 15, Ui.INK, true));
            for (Object n : (List) notes.get(i)) list.addView(Ui.text(ctx, "· " + n, 12.5f, Ui.SUB, false));
        }
    }
}
