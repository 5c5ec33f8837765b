/*
 * Shows a bottom-sheet dialog for choosing an activation date. It holds one mutable Calendar that
 * the user can step by a day or a month, or set through the system DatePickerDialog, and it
 * redraws a large date label with the weekday after each change. Confirming passes the date
 * formatted by MainActivity.fmtStatic to the callback, then dismisses. The Calendar starts from
 * parsing the initial string, or from now at hour 12 if that parse returns null.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/** 激活日期选择，支持按天/按月微调。*/
public class StartDateDialog extends SheetDialog {

    /**
     * Receives the string produced by MainActivity.fmtStatic from the current Calendar.
     */
    public interface OnPicked { void onPicked(String dateStr); }

    private final Activity act;
    private final OnPicked callback;
    private final String initial;
    /**
     * The only date state. The step buttons and the picker change it in place, and refresh reads
     * it.
     */
    private Calendar current;
    private TextView dateLabel;

    public StartDateDialog(Activity act, String initial, OnPicked cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act;
        this.initial = initial;
        this.callback = cb;
        current = MainActivity.parseStatic(initial);
        // Parse failure falls back to the current moment with only the hour forced to 12, so
        // minutes and seconds keep their current values.
        if (current == null) { current = Calendar.getInstance(); current.set(Calendar.HOUR_OF_DAY, 12); }
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Context ctx = getContext();
        LinearLayout sheet = Ui.column(ctx);
        sheet.setBackground(Ui.roundTop(ctx, Ui.CARD, 20));
        sheet.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16),
                Ui.dp(ctx, 18), Ui.dp(ctx, 18));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.text(ctx, "选择激活日", 16.5f, Ui.INK, true),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView x = Ui.text(ctx, "✕", 17f, Ui.FAINT, false);
        x.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6));
        // Closing with ✕ dismisses without calling the callback.
        x.setOnClickListener(v -> dismiss());
        head.addView(x);
        sheet.addView(head);

        TextView tip = Ui.text(ctx,
                "次卡从激活日起连续 31 天有效。当天不乘车也不用担心，订阅时会自动顺延到第一个乘车日。",
                11.5f, Ui.FAINT, false);
        tip.setLineSpacing(Ui.dp(ctx, 3), 1f);
        LinearLayout.LayoutParams ltp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        ltp.topMargin = Ui.dp(ctx, 6);
        sheet.addView(tip, ltp);

        // 大日期展示
        dateLabel = Ui.text(ctx, "", 26f, Ui.INK, true);
        dateLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        dLp.topMargin = Ui.dp(ctx, 18);
        dateLabel.setLayoutParams(dLp);
        sheet.addView(dateLabel, dLp);
        // refresh writes to dateLabel, so it can only run after the label has been created.
        refresh();

        // 微调四按钮：-月 -日 +日 +月
        LinearLayout adj = Ui.row(ctx);
        adj.setGravity(Gravity.CENTER_VERTICAL);
        // Delta codes read by mkBtn: ±2 steps a whole month and ±1 steps a single day.
        TextView[] bs = new TextView[]{
                mkBtn(ctx, "« 上月", -2),
                mkBtn(ctx, "‹ 上一天", -1),
                mkBtn(ctx, "下一天 ›", 1),
                mkBtn(ctx, "下月 »", 2),
        };
        for (int i = 0; i < bs.length; i++) {
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 38), 1);
            if (i > 0) bLp.leftMargin = Ui.dp(ctx, 7);
            adj.addView(bs[i], bLp);
        }
        LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        aLp.topMargin = Ui.dp(ctx, 14);
        sheet.addView(adj, aLp);

        // 主按钮行：[选日期] [确定]
        LinearLayout actRow = Ui.row(ctx);
        TextView pick = Ui.text(ctx, "选日期", 13f, Ui.BLUE, true);
        pick.setGravity(Gravity.CENTER);
        pick.setBackground(Ui.roundStroke(ctx, Ui.BLUE_SOFT, 12, 0xFFD8E4FD, 1));
        pick.setOnClickListener(v -> { Anim.pop(v); showPicker(); });
        actRow.addView(pick, new LinearLayout.LayoutParams(0, Ui.dp(ctx, 42), 1));
        TextView ok = Ui.text(ctx, "确定", 13f, Color.WHITE, true);
        ok.setGravity(Gravity.CENTER);
        ok.setBackground(Ui.round(ctx, Ui.RED, 12));
        LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(0, Ui.dp(ctx, 42), 1);
        okLp.leftMargin = Ui.dp(ctx, 10);
        ok.setLayoutParams(okLp);
        // The callback is optional. The dialog is dismissed whether or not one was given.
        ok.setOnClickListener(v -> {
            Anim.pop(v);
            if (callback != null)
                callback.onPicked(MainActivity.fmtStatic(current));
            dismiss();
        });
        actRow.addView(ok, okLp);
        LinearLayout.LayoutParams arLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        arLp.topMargin = Ui.dp(ctx, 16);
        sheet.addView(actRow, arLp);

        FrameLayout holder = new FrameLayout(ctx);
        holder.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(holder);
        registerSheet(sheet);

        Window w = getWindow();
        Ui.sheetWindow(w, sheet, Ui.dp(ctx, 18), Ui.dp(ctx, 16),
                Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        if (w != null) w.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private TextView mkBtn(Context ctx, String label, int delta) {
        TextView t = Ui.text(ctx, label, 12f, Ui.INK, true);
        t.setGravity(Gravity.CENTER);
        t.setBackground(Ui.round(ctx, Ui.CHIP, 10));
        t.setOnClickListener(v -> {
            Anim.pop(v);
            // Adding a month clamps the day to the target month's length, so January 31 plus one
            // month lands on the last day of February.
            if (delta == -2) current.add(Calendar.MONTH, -1);
            else if (delta == 2) current.add(Calendar.MONTH, 1);
            else current.add(Calendar.DAY_OF_MONTH, delta);
            refresh();
        });
        return t;
    }

    private void refresh() {
        String[] weekdays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 indexes the array
        // starting at 周日.
        int dow = current.get(Calendar.DAY_OF_WEEK) - 1;
        // The dashes in the formatted date become " / " separators, followed by two spaces and the
        // weekday name.
        dateLabel.setText(MainActivity.fmtStatic(current).replace("-", " / ") + "  " + weekdays[dow]);
    }

    private void showPicker() {
        new DatePickerDialog(getContext(), (v, y, m, d) -> {
            // clear() resets every field before the picked date is set. The picker's month is
            // zero-based like Calendar's, so it passes straight through, and the hour goes back to
            // 12 like the default.
            current.clear();
            current.set(y, m, d, 12, 0, 0);
            refresh();
        }, current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH)).show();
    }
}
