/*
 * Date-set listener that writes the chosen date into outer.activate[0] as a zero-padded
 * year-month-day string, then shows that same string on outer.dateBtn.
 */
package com.jalrizo.app;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Locale;

class SubHomeView$26$1 implements DatePickerDialog.OnDateSetListener {
  final SubHomeView$26 outer;

  SubHomeView$26$1(SubHomeView$26 outer) {
    this.outer = outer;
  }

  /**
   * A picked month of 2 and a day of 7 format as "03" and "07", because the month gets 1 added and
   * each part is padded to two digits.
   */
  public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
    // DatePicker months are zero-based
    this.outer.activate[0] = String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
    this.outer.dateBtn.setText(this.outer.activate[0]);
  }
}
