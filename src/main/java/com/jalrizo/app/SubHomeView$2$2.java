/*
 * Runnable that calls outer.sw.set with the negation of toOn, so true becomes false.
 */
package com.jalrizo.app;

class SubHomeView$2$2 implements Runnable {
  final SubHomeView$2 outer;
  final boolean toOn;

  SubHomeView$2$2(SubHomeView$2 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    this.outer.sw.set(!this.toOn);
  }
}
