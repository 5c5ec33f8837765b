/*
 * Runnable that calls outer.sw.set with the negation of toOn, so true becomes false.
 */
package com.jalrizo.app;

class SubHomeView$6$2 implements Runnable {
  final SubHomeView$6 outer;
  final boolean toOn;

  SubHomeView$6$2(SubHomeView$6 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    this.outer.sw.set(!this.toOn);
  }
}
