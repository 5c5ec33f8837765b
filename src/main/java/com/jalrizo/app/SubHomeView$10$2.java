/*
 * Runnable that calls outer.sw.set with the negation of toOn, so a true toOn passes false.
 */
package com.jalrizo.app;

class SubHomeView$10$2 implements Runnable {
  final SubHomeView$10 outer;
  final boolean toOn;

  SubHomeView$10$2(SubHomeView$10 outer, boolean toOn) {
    this.outer = outer;
    this.toOn = toOn;
  }

  public void run() {
    this.outer.sw.set(!this.toOn);
  }
}
