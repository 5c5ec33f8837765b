/*
 * Runnable that calls outer.sw.set with the negation of toOn, so true becomes false.
 */
package com.jalrizo.app;

class SubHomeView$3$2 implements Runnable {
  final SubHomeView$3 outer;
  final boolean toOn;

  SubHomeView$3$2(SubHomeView$3 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    this.outer.sw.set(!this.toOn);
  }
}
