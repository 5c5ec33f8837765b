/*
 * Runnable that stores toOn under outer.key in outer.sub, then reports the new state as a toast.
 */
package com.jalrizo.app;

class SubHomeView$6$1 implements Runnable {
  final SubHomeView$6 outer;
  final boolean toOn;

  SubHomeView$6$1(SubHomeView$6 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    try {
      // An exception from put is caught and dropped, so the toast below still appears.
      this.outer.sub.put(this.outer.key, this.toOn);
    }
    catch (Exception ignored) {
    }
    SubHomeView.showToast(this.outer.c, this.toOn ? "已开启" : "已关闭");
  }
}
