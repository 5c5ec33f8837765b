/*
 * Runnable that shows the "已删除" toast with outer.c, then calls outer.cb.onDelete only when
 * outer.cb is non-null.
 */
package com.jalrizo.app;

class SubHomeView$14$1 implements Runnable {
  final SubHomeView$14 outer;

  SubHomeView$14$1(SubHomeView$14 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "已删除");
    if (this.outer.cb != null)
      this.outer.cb.onDelete();
  }
}
