/*
 * Runnable that reports "已取消订阅" through showStatus, then calls outer.cb.onRemoved when outer.cb is
 * non-null.
 */
package com.jalrizo.app;

class SubHomeView$5$1 implements Runnable {
  final SubHomeView$5 outer;

  SubHomeView$5$1(SubHomeView$5 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showStatus(this.outer.c, "已取消订阅");
    if (this.outer.cb != null)
      this.outer.cb.onRemoved();
  }
}
