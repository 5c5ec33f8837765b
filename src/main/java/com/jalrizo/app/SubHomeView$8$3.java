/*
 * Click listener holding ym, a date string and a cells map; a tap forwards all three, with outer,
 * to SubHomeView$8.showCellDetail.
 */
package com.jalrizo.app;

import android.view.View;

import java.util.Map;

class SubHomeView$8$3 implements View.OnClickListener {
  final SubHomeView$8 outer;
  final Map cells;
  final String date;
  final String ym;

  /**
   * The constructor takes ym before date, which is the same order showCellDetail receives them.
   */
  SubHomeView$8$3(SubHomeView$8 outer, String ym, String date, Map cells) {
    this.outer = outer;
    this.ym = ym;
    this.date = date;
    this.cells = cells;
  }

  public void onClick(View view) {
    SubHomeView$8.showCellDetail(this.outer, this.ym, this.date, this.cells);
  }
}
