/*
 * Runnable that hides its view with GONE, then resets its alpha and vertical scale to 1.
 */
package com.jalrizo.app;

import android.view.View;

final class SubHomeView$8 implements Runnable {
  final View view;
  /** Dashboard whose filter, calendar and detail box this handler serves. */
  SubHomeView st;

  SubHomeView$8(View view) {
    this.view = view;
  }

  public void run() {
    this.view.setVisibility(View.GONE);
    this.view.setAlpha(1.0F);
    this.view.setScaleY(1.0F);
  }

  static void showDayDetail(SubHomeView$8 o, String ym, java.util.List days) { o.st.showDayDetail(ym, days); }
  static void showCellDetail(SubHomeView$8 o, String ym, String date, java.util.Map cells) { o.st.showCellDetail(ym, date, cells); }
  static void refreshFilterBar(SubHomeView$8 o) { o.st.refreshFilterBar(); }
  static void refreshCalendar(SubHomeView$8 o) { o.st.refreshCalendar(); }
}
