/*
 * Opens a date picker for a ticket's activation date; SubHomeView$26$1 writes the pick into activate[0] and the button.
 */
package com.jalrizo.app;

class SubHomeView$26 implements android.view.View.OnClickListener {
    final android.content.Context c;
    final String[] activate;
    final android.widget.TextView dateBtn;

    SubHomeView$26(android.content.Context c, String[] activate, android.widget.TextView dateBtn) {
        this.c = c;
        this.activate = activate;
        this.dateBtn = dateBtn;
    }

    public void onClick(android.view.View v) {
        java.util.Calendar d = MainActivity.parseStatic(activate[0]);
        if (d == null) d = java.util.Calendar.getInstance();
        new android.app.DatePickerDialog(c, new SubHomeView$26$1(this), d.get(java.util.Calendar.YEAR),
                d.get(java.util.Calendar.MONTH), d.get(java.util.Calendar.DAY_OF_MONTH)).show();
    }
}
