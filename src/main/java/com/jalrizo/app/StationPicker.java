/*
 * Shows a bottom-sheet dialog for choosing one station from the network in MetroData. The list
 * shown depends on two inputs: the search text and the line selected in the left rail. refresh()
 * rebuilds the shared list of shown names from these inputs, and the adapter and the click handler
 * both read that list. Picking a row passes the station name to the OnPick callback and closes the
 * dialog. The views exist only after onCreate runs, so buildLines and refresh must not run before
 * it.
 */
package com.jalrizo.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom‑sheet station picker: a left line rail to filter
 * by line, a search box, and color‑coded line tags on each row.
 */
public class StationPicker extends SheetDialog {

    /**
     * Called once with the tapped station name, just before the dialog dismisses itself.
     */
    public interface OnPick { void onPick(String station); }

    private final MetroData net;
    private final String title;
    /**
     * The row whose name equals this value is drawn bold in the highlight color. A null value
     * matches no row.
     */
    private final String current;
    private final OnPick onPick;

    private EditText search;
    private LinearLayout lineCol;
    private ListView list;

    /**
     * Rows currently on screen, in display order. getCount, getView and the item click all index
     * into this list, so every change to it is followed by notifyDataSetChanged.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * The empty string means no line filter. It is also the code given to the "全部" rail item, so
     * that item shows as selected.
     */
    private String lineFilter = "";

    public StationPicker(Context c, MetroData net, String title,
                         String current, OnPick op) {
        super(c, android.R.style.Theme_Material_Light_NoActionBar);
        this.net = net;
        this.title = title;
        this.current = current;
        this.onPick = op;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Context c = getContext();
        // The sheet height is taken as a fraction of the full display height, below.
        int screenH = c.getResources().getDisplayMetrics().heightPixels;

        LinearLayout sheet = Ui.column(c);
        sheet.setBackground(Ui.roundTop(c, Ui.CARD, 20));
        sheet.setPadding(0, Ui.dp(c, 14), 0, Ui.dp(c, 10));

        // Header: title + close
        LinearLayout head = Ui.row(c);
        head.setPadding(Ui.dp(c, 18), 0, Ui.dp(c, 12), 0);
        TextView ttl = Ui.text(c, title, 16.5f, Ui.INK, true);
        head.addView(ttl, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        TextView closeX = Ui.text(c, "✕", 17, Ui.FAINT, false);
        closeX.setGravity(Gravity.CENTER);
        closeX.setPadding(Ui.dp(c, 10), Ui.dp(c, 2), Ui.dp(c, 10), Ui.dp(c, 6));
        closeX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        head.addView(closeX);
        sheet.addView(head);

        // Search box
        search = new EditText(c);
        search.setHint("搜索站名，如 人民广场");
        search.setSingleLine(true);
        search.setTextSize(13.5f);
        search.setTextColor(Ui.INK);
        search.setHintTextColor(Ui.FAINT);
        search.setBackground(Ui.round(c, Ui.INPUT, 12));
        search.setPadding(Ui.dp(c, 12), Ui.dp(c, 8), Ui.dp(c, 12), Ui.dp(c, 8));
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sp.leftMargin = Ui.dp(c, 16);
        sp.rightMargin = Ui.dp(c, 16);
        sp.topMargin = Ui.dp(c, 10);
        search.setLayoutParams(sp);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { refresh(); }
            public void afterTextChanged(Editable s) {}
        });
        sheet.addView(search);

        // Body: left line rail + right station list
        LinearLayout body = Ui.row(c);
        body.setGravity(Gravity.TOP);
        body.setPadding(0, Ui.dp(c, 8), 0, 0);
        // Zero height with weight 1 lets the body fill whatever height is left under the header
        // and the search box.
        body.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        ScrollView rail = new ScrollView(c);
        rail.setVerticalScrollBarEnabled(false);
        rail.setBackgroundColor(Ui.ROW);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(Ui.dp(c, 88), MATCH_PARENT);
        rp.leftMargin = Ui.dp(c, 12);
        rp.rightMargin = Ui.dp(c, 8);
        rail.setLayoutParams(rp);
        rail.setBackground(Ui.round(c, Ui.ROW, 12));
        lineCol = Ui.column(c);
        lineCol.setPadding(Ui.dp(c, 6), Ui.dp(c, 6), Ui.dp(c, 6), Ui.dp(c, 6));
        rail.addView(lineCol);
        body.addView(rail);

        list = new ListView(c);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setVerticalScrollBarEnabled(false);
        list.setPadding(0, 0, Ui.dp(c, 6), 0);
        list.setClipToPadding(false);
        list.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
        // The adapter is a field initializer, so it already exists when onCreate runs.
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // pos indexes shown, the same list that getCount reports, so the lookup matches
                // the tapped row.
                onPick.onPick(shown.get(pos));
                dismiss();
            }
        });
        body.addView(list);
        sheet.addView(body);

        FrameLayout wrap = new FrameLayout(c);
        // For example, a 2000 px tall display gives a sheet 1720 px tall, pinned to the bottom.
        wrap.addView(sheet, new FrameLayout.LayoutParams(MATCH_PARENT, (int) (screenH * 0.86), Gravity.BOTTOM));
        setContentView(wrap);

        registerSheet(sheet);
        Ui.sheetWindow(getWindow(), sheet, 0, Ui.dp(c, 14), 0, Ui.dp(c, 10));
        Window w = getWindow();
        // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, so the list stays
        // above it.
        if (w != null) w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // buildLines draws the rail with the current filter highlighted. refresh then fills the
        // list and needs search to exist.
        buildLines();
        refresh();
    }

    /** Clear-ALL ("全部") plus each line as a selectable rail item. */
    private void buildLines() {
        // Clears the old items first so that repeated rebuilds after clicks do not stack duplicate
        // entries.
        lineCol.removeAllViews();
        addLineItem("全部", "");
        for (MetroData.Line l : net.lines) addLineItem(l.name, l.code);
    }

    private void addLineItem(String name, final String code) {
        Context c = getContext();
        // Only the item whose code equals lineFilter is drawn selected.
        boolean on = lineFilter.equals(code);
        TextView tv = Ui.text(c, name, 12.5f, on ? Ui.RED : 0xFF5B6270, on);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(Ui.dp(c, 8), Ui.dp(c, 10), Ui.dp(c, 6), Ui.dp(c, 10));
        tv.setBackground(Ui.round(c, on ? Ui.RED_SOFT : 0x00FFFFFF, 9));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.bottomMargin = Ui.dp(c, 2);
        tv.setLayoutParams(lp);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The filter is set before the search is cleared, so any refresh fired by the
                // TextWatcher already sees the new line. Rebuilding the rail moves the highlight.
                // The explicit refresh keeps the list right whether or not clearing the text fired
                // the watcher.
                lineFilter = code;
                search.setText("");
                buildLines();
                refresh();
            }
        });
        lineCol.addView(tv);
    }

    /** Rebuild the list from search text, else the selected line, else all. */
    private void refresh() {
        // The query is trimmed, so text made only of spaces counts as no search and falls back to
        // the line filter.
        String q = search.getText().toString().trim();
        shown.clear();
        if (q.length() > 0) {
            // A non-empty query ignores the line filter and keeps every station whose name
            // contains it. For example, "广场" keeps any name that contains that substring.
            for (String s : net.stations) if (s.contains(q)) shown.add(s);
        } else if (lineFilter.length() > 0) {
            MetroData.Line l = net.line(lineFilter);
            // Duplicate names on a line are skipped. If the line code is unknown, the list is left
            // empty.
            if (l != null) for (String s : l.stations) if (!shown.contains(s)) shown.add(s);
        } else {
            shown.addAll(net.stations);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Code "41" gets a fixed label. Other numeric codes lose any leading zeros, so "03" becomes
     * "3". Codes that do not parse are returned unchanged.
     */
    private String shortName(String code) {
        if ("41".equals(code)) return "浦江";
        try { return String.valueOf(Integer.parseInt(code)); }
        catch (Exception e) { return code; }
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        public long getItemId(int i) { return i; }
        // Builds a new row on every call without using cv. The badges come from the lines that
        // net.linesOf lists for the station.
        public View getView(int pos, View cv, ViewGroup p) {
            Context c = getContext();
            LinearLayout r = Ui.row(c);
            r.setPadding(Ui.dp(c, 4), Ui.dp(c, 11), Ui.dp(c, 4), Ui.dp(c, 11));
            String name = shown.get(pos);
            boolean sel = name.equals(current);
            TextView nm = Ui.text(c, name, 14.5f, sel ? Ui.RED : Ui.INK, sel);
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
            r.addView(nm, np);
            LinearLayout tags = Ui.row(c);
            for (String codeStr : net.linesOf(name)) {
                // The badge receives the full code together with the shortened label it displays.
                TextView t = Ui.badge(c, codeStr, shortName(codeStr));
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
                tp.leftMargin = Ui.dp(c, 4);
                t.setLayoutParams(tp);
                tags.addView(t);
            }
            r.addView(tags);
            return r;
        }
    };
}
