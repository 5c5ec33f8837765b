/*
 * Runnable that shows the "已报备，计划已重排" toast, then calls outer.cb.onChanged only when outer.cb is
 * non-null.
 */
package com.jalrizo.app;

class SubHomeView$28$1 implements Runnable {
  final SubHomeView$28 outer;

  SubHomeView$28$1(SubHomeView$28 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "已报备，计划已重排");
    if (this.outer.cb != null)
      this.outer.cb.onChanged();
  }
}
