/*
 * Opens the dashboard's action list: report today off (SubHomeView$21$2) and one row per ticket of the plan to mark it activated (SubHomeView$21$1).
 */
package com.jalrizo.app;

import org.json.JSONObject;

class SubHomeView$21 implements android.view.View.OnClickListener {
    final android.app.Activity act;
    final android.content.Context c;
    final JSONObject info;
    /**
     * Passed on to the row handlers through this; onClick itself never calls it.
     */
    final Runnable cb;

    SubHomeView$21(android.app.Activity act, android.content.Context c, JSONObject info, Runnable cb) {
        this.act = act;
        this.c = c;
        this.info = info;
        this.cb = cb;
    }

    public void onClick(android.view.View v) {
        android.widget.LinearLayout box = Ui.column(c);
        android.widget.TextView off = Forms.ghost(c, "报备今天不坐车");
        off.setOnClickListener(new SubHomeView$21$2(this));
        box.addView(off);
        // With no "tickets" array the loop is skipped and the dialog holds only the day-off
        // button.
        org.json.JSONArray t = info.optJSONArray("tickets");
        for (int i = 0; t != null && i < t.length(); i++) {
            JSONObject k = t.optJSONObject(i);
            // Each row reads like "已激活 label（计划 date）", using the ticket's own planned activation
            // date.
            android.widget.TextView row = Forms.ghost(c, "已激活 " + k.optString("label") + "（计划 " + k.optString("activate") + "）");
            // Each row handler gets its own ticket object k, so a tap acts on that ticket only.
            row.setOnClickListener(new SubHomeView$21$1(this, k));
            box.addView(row);
        }
        // The close button has no listener; it only dismisses the dialog.
        new android.app.AlertDialog.Builder(act).setTitle("报备 / 激活套票").setView(box).setNegativeButton("关闭", null).show();
    }
}
