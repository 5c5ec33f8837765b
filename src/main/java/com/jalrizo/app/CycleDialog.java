/*
 * Bottom sheet for editing the ride-count cycle stored under the Store key "cycle". The input
 * starts with the stored value, or 0,1,2 if none is stored. On save it keeps distinct integers
 * from 0 to 6 in input order and requires at least two. It writes them back as a comma-separated
 * string, reports that string to OnSaved and closes the sheet.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 乘车次数切换：自定义周期列表（逗号分隔，按序循环轮换，存 store.cycle） */
public class CycleDialog extends SheetDialog {
    /**
     * Receives the normalised cycle string after it is stored and before the sheet closes.
     */
    public interface OnSaved { void onSaved(String cycle); }

    private final Activity act;
    private final OnSaved cb;
    private EditText input;

    public CycleDialog(Activity act, OnSaved cb) {
        super(act, android.R.style.Theme_Material_Light_NoActionBar);
        this.act = act; this.cb = cb;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = getContext();
        LinearLayout box = Ui.column(ctx);
        box.setBackground(Ui.roundTop(ctx, Ui.CARD, 20f));
        box.setPadding(Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 18));

        LinearLayout head = Ui.row(ctx);
        head.addView(Ui.text(ctx, "乘车次数切换", 16.5f, Ui.INK, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView close = Ui.text(ctx, "✕", 17, Ui.FAINT, false);
        close.setPadding(Ui.dp(ctx, 10), 0, 0, Ui.dp(ctx, 6));
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { dismiss(); } });
        head.addView(close);
        box.addView(head);

        TextView hint = Ui.text(ctx, "点一下日期，按这里的顺序循环切换乘车次数。例如 0,1,2 表示 0 次 → 1 次 → 2 次 → 0 次。", 11.5f, Ui.FAINT, false);
        hint.setLineSpacing(Ui.dp(ctx, 3), 1f);
        LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); hl.topMargin = Ui.dp(ctx, 6);
        box.addView(hint, hl);

        input = new EditText(ctx);
        input.setTextSize(16); input.setSingleLine(true); input.setTextColor(Ui.INK);
        input.setBackground(Ui.round(ctx, Ui.INPUT, 12));
        input.setPadding(Ui.dp(ctx, 14), Ui.dp(ctx, 12), Ui.dp(ctx, 14), Ui.dp(ctx, 12));
        input.setText(Store.get(ctx, "cycle", "0,1,2"));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); il.topMargin = Ui.dp(ctx, 14);
        box.addView(input, il);

        TextView save = Ui.text(ctx, "保存", 14.5f, Color.WHITE, true);
        save.setGravity(Gravity.CENTER); save.setBackground(Ui.round(ctx, Ui.RED, 12));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(MATCH_PARENT, Ui.dp(ctx, 44)); sl.topMargin = Ui.dp(ctx, 16);
        save.setLayoutParams(sl);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { save(); } });
        box.addView(save);

        FrameLayout root = new FrameLayout(ctx);
        root.addView(box, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        registerSheet(box);
        Ui.sheetWindow(getWindow(), box, Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 18));
        android.view.Window w = getWindow();
        // Resize mode lets the keyboard shrink the window, so the bottom-anchored sheet and its
        // input stay above the keyboard.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        input.requestFocus();
    }

    private void save() {
        Context ctx = getContext();
        String text = input.getText().toString();
        // Splits on runs of ASCII commas, full-width commas or whitespace, so "0，1 2" yields 0, 1
        // and 2. A leading separator yields an empty first part, which fails to parse and is
        // skipped.
        String[] parts = text.split("[,，\\s]+");
        java.util.List<Integer> nums = new java.util.ArrayList<Integer>();
        for (String p : parts) {
            // Non-numeric, out-of-range and duplicate parts are dropped silently, and the first
            // occurrence keeps its place: "2,0,2,9,1" keeps 2, 0, 1.
            try { int n = Integer.parseInt(p.trim()); if (n >= 0 && n <= 6 && !nums.contains(n)) nums.add(n); }
            catch (Exception e) {}
        }
        // Fewer than two values after filtering, including empty input, shows a toast, leaves the
        // sheet open and stores nothing.
        if (nums.size() < 2) { Toast.makeText(ctx, "至少两个数值，如 0,1,2", Toast.LENGTH_SHORT).show(); return; }
        StringBuilder sb = new StringBuilder();
        // The string is rebuilt from the parsed numbers, so spaces and full-width commas never
        // reach the store.
        for (int i = 0; i < nums.size(); i++) { if (i > 0) sb.append(','); sb.append(nums.get(i)); }
        Store.set(ctx, "cycle", sb.toString());
        if (cb != null) cb.onSaved(sb.toString());
        dismiss();
    }
}
