/*
 * Click listener for one filter key that toggles outer.st.filter between that key and "all", then
 * refreshes the filter bar and then the calendar.
 */
package com.jalrizo.app;

import android.view.View;

class SubHomeView$8$1 implements View.OnClickListener {
  final SubHomeView$8 outer;
  final String key;

  SubHomeView$8$1(SubHomeView$8 outer, String key) {
    this.outer = outer;
    this.key = key;
  }

  /**
   * With the filter at "x", tapping key "x" sets "all", while tapping key "y" sets "y".
   */
  public void onClick(View view) {
    // Tapping the active filter again resets it to "all"
    this.outer.st.filter = this.key.equals(this.outer.st.filter) ? "all" : this.key;
    SubHomeView$8.refreshFilterBar(this.outer);
    SubHomeView$8.refreshCalendar(this.outer);
  }
}
