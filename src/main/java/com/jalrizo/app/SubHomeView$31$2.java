/*
 * Runnable that only shows the "取消失败" toast through SubHomeView.showToast with outer.c.
 */
package com.jalrizo.app;

class SubHomeView$31$2 implements Runnable {
  final SubHomeView$31 outer;

  SubHomeView$31$2(SubHomeView$31 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "取消失败");
  }
}
