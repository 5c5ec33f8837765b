/*
 * Runnable that hides its view with GONE, then resets its alpha and vertical scale to 1.
 */
package com.jalrizo.app;

import android.view.View;

final class SubHomeView$8 implements Runnable {
  final View view;

  SubHomeView$8(View view) {
    this.view = view;
  }

  public void run() {
    this.view.setVisibility(View.GONE);
    this.view.setAlpha(1.0F);
    this.view.setScaleY(1.0F);
  }
}
