/*
 * Runnable that shows the "已取消订阅" toast with outer.c, then calls outer.cb.onRemoved only when
 * outer.cb is non-null.
 */
package com.jalrizo.app;

class SubHomeView$31$1 implements Runnable {
  final SubHomeView$31 outer;

  SubHomeView$31$1(SubHomeView$31 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "已取消订阅");
    if (this.outer.cb != null)
      this.outer.cb.onRemoved();
  }
}
