/*
 * Click listener holding a ym string and a days list; a tap passes both unchanged, with outer, to
 * SubHomeView$8.showDayDetail.
 */
package com.jalrizo.app;

import android.view.View;

import java.util.List;

class SubHomeView$8$2 implements View.OnClickListener {
  final SubHomeView$8 outer;
  final List days;
  final String ym;

  SubHomeView$8$2(SubHomeView$8 outer, String ym, List days) {
    this.outer = outer;
    this.ym = ym;
    this.days = days;
  }

  public void onClick(View view) {
    SubHomeView$8.showDayDetail(this.outer, this.ym, this.days);
  }
}
