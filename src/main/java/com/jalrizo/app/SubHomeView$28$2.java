/*
 * Runnable that only shows the "取消失败" toast through SubHomeView.showToast with outer.c.
 */
package com.jalrizo.app;

class SubHomeView$28$2 implements Runnable {
  final SubHomeView$28 outer;

  SubHomeView$28$2(SubHomeView$28 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "取消失败");
  }
}
