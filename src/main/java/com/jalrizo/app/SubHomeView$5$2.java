/*
 * Runnable that only reports "取消失败" through SubHomeView.showStatus with outer.c.
 */
package com.jalrizo.app;

class SubHomeView$5$2 implements Runnable {
  final SubHomeView$5 outer;

  SubHomeView$5$2(SubHomeView$5 outer) {
    this.outer = outer;
  }

  public void run() {
    SubHomeView.showStatus(this.outer.c, "取消失败");
  }
}
