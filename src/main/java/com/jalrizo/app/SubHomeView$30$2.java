/*
 * Runnable that only shows the "删除失败" toast through SubHomeView.showToast with outer.c.
 */
package com.jalrizo.app;

class SubHomeView$30$2 implements Runnable {
  final SubHomeView$30 outer;

  SubHomeView$30$2(SubHomeView$30 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showToast(this.outer.c, "删除失败");
  }
}
