/*
 * Runnable that stores toOn under outer.key in outer.sub, then reports the new state with
 * showStatus.
 */
package com.jalrizo.app;

class SubHomeView$2$1 implements Runnable {
  final SubHomeView$2 outer;
  final boolean toOn;

  SubHomeView$2$1(SubHomeView$2 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    try {
      // An exception from put is caught and dropped, so the status message below still appears.
      this.outer.sub.put(this.outer.key, this.toOn);
    }
    catch (Exception ignored) {
    }
    SubHomeView.showStatus(this.outer.c, this.toOn ? "已开启" : "已关闭");
  }
}
