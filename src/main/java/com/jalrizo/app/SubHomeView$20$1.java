/*
 * Runnable that calls outer.cb.onChanged, and does nothing when outer.cb is null.
 */
package com.jalrizo.app;

class SubHomeView$20$1 implements Runnable {
  final SubHomeView$20 outer;

  SubHomeView$20$1(SubHomeView$20 outer) {
    this.outer = outer;
  }

  public void run() {
    if (this.outer.cb != null)
      this.outer.cb.onChanged();
  }
}
